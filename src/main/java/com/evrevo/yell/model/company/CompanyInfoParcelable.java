/*
 * Carries the CompanyInfo fields plus one photo across Android Parcels. writeToParcel and the
 * Parcel constructor must use the same order: id, name, address, slug, category name, edition id,
 * preview URL, photo URL, then the sticker flag as a byte. Built from any CompanyInfo, it keeps
 * the photo that object's getPhoto returns at that moment.
 */
package com.evrevo.yell.model.company;

import android.os.Parcel;
import android.os.Parcelable;

import com.evrevo.common.CommonUtils;
import com.evrevo.yell.model.Photo;

public class CompanyInfoParcelable extends CompanyInfo implements Parcelable {

    private Photo photo;

    public static final Parcelable.Creator<CompanyInfoParcelable> CREATOR =
            new Parcelable.Creator<CompanyInfoParcelable>() {

                @Override
                public CompanyInfoParcelable createFromParcel(Parcel source) {
                    return new CompanyInfoParcelable(source);
                }

                @Override
                public CompanyInfoParcelable[] newArray(int size) {
                    return new CompanyInfoParcelable[size];
                }
            };

    public CompanyInfoParcelable() {
        super();
    }

    public CompanyInfoParcelable(Parcel in) {
        super();

        id = in.readLong();
        name = in.readString();
        address = in.readString();
        slug = in.readString();
        categoryName = in.readString();
        editionId = in.readLong();
        String previewUrl = in.readString();
        String photoUrl = in.readString();
        // If both URLs are blank there is no photo; if either one is present, a Photo is built
        // from the pair.
        if (CommonUtils.isBlank(previewUrl) && CommonUtils.isBlank(photoUrl)) {
            this.photo = null;
        } else {
            this.photo = new Photo(previewUrl, photoUrl);
        }
        // The flag is stored as one byte, 1 for true and 0 for false.
        canPostStickers = (in.readByte() != 0);
    }

    public CompanyInfoParcelable(CompanyInfo c) {
        super(c);

        this.photo = c.getPhoto();
    }

    /**
     * Null or blank values are written as "", so after a round trip they come back as empty
     * strings, not null.
     */
    private void writeNullableString(Parcel out, String value) {
        out.writeString(CommonUtils.isBlank(value) ? "" : value);
    }

    @Override
    public Photo getPhoto() {
        return photo;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        writeNullableString(dest, name);
        writeNullableString(dest, address);
        writeNullableString(dest, slug);
        writeNullableString(dest, categoryName);
        dest.writeLong(editionId);
        // A URL that is absent is written as "", so the reader always finds exactly two strings
        // here.
        writeNullableString(dest, photo != null && !CommonUtils.isBlank(photo.previewUrl) ? photo.previewUrl : "");
        writeNullableString(dest, photo != null && !CommonUtils.isBlank(photo.photoUrl) ? photo.photoUrl : "");
        dest.writeByte((byte) (canPostStickers ? 1 : 0));
    }
}
