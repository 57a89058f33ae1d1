/*
 * Parcelable record of a photo added by path, with a Uri derived from that path and an editable
 * caption. Only the path and the caption go into the Parcel, and the Uri is rebuilt from the path
 * when the object is read back.
 */
package com.evrevo.yell.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.evrevo.common.CommonUtils;

/**
 * Simple model class that represents added photo
 */
public class AddedPhoto implements Parcelable {

    public final String path;
    public final Uri uri;

    public String caption;

    public static final Creator<AddedPhoto> CREATOR = new Creator<AddedPhoto>() {
        @Override
        public AddedPhoto createFromParcel(Parcel source) {
            return new AddedPhoto(source);
        }

        @Override
        public AddedPhoto[] newArray(int size) {
            return new AddedPhoto[size];
        }
    };

    public AddedPhoto(String path) {
        this.path = path;
        this.uri = CommonUtils.parseUri(this.path);
    }

    public AddedPhoto(Parcel source) {
        this(source.readString());
        this.caption = source.readString();
        if (CommonUtils.isBlank(this.caption)) {
            this.caption = null;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.path);
        // A blank caption is written as a single space, and the Parcel constructor turns blank
        // text back into null, so both ends agree on a missing caption.
        dest.writeString(CommonUtils.isBlank(this.caption) ? " " : this.caption);
    }
}
