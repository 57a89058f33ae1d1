/*
 * Photo model built either from a full photo object or from a thumbnail object, and passed through
 * a Parcel as an id plus three trimmed strings. The uploaded flag and the fields below the
 * existing comment are not parcelled, so they are lost on a round trip.
 */
package com.evrevo.yell.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.evrevo.common.ArrayUtils;
import com.evrevo.common.CommonUtils;

import org.json.JSONObject;

public class Photo extends BaseModel implements Parcelable {

    public String previewUrl;
    public String photoUrl;
    public String description;

    public boolean uploaded;

    public static final Creator<Photo> CREATOR = new Creator<Photo>() {
        @Override
        public Photo createFromParcel(Parcel source) {
            return new Photo(source);
        }

        @Override
        public Photo[] newArray(int size) {
            return new Photo[size];
        }
    };

    public Photo() {
    }

    /**
     * Reads the id, then preview, photo and description, matching writeToParcel. The strings
     * always come back non-null, because writeTrimmed writes an empty string in place of null.
     */
    public Photo(Parcel source) {
        this.id = source.readLong();
        previewUrl = source.readString();
        photoUrl = source.readString();
        description = source.readString();
    }

    public Photo(String previewUrl, String photoUrl) {
        this.previewUrl = previewUrl;
        this.photoUrl = photoUrl;
    }

    public static Photo fromJson(JSONObject photoJson) {
        // Returns null when ArrayUtils.isEmpty reports the object empty.
        if (ArrayUtils.isEmpty(photoJson)) return null;

        Photo photo = new Photo();
        photo.id = photoJson.optLong("id");
        photo.photoUrl = ArrayUtils.getString(photoJson, "photo");
        photo.previewUrl = ArrayUtils.getString(photoJson, "preview");
        photo.description = ArrayUtils.getString(photoJson, "desc");
        if (!CommonUtils.isBlank(photo.description)) photo.description = photo.description.trim();

        return photo;
    }

    private void writeTrimmed(String value, Parcel dest) {
        // A null value becomes an empty string and any other value is trimmed; e.g. " a.jpg " is
        // restored as "a.jpg".
        dest.writeString(value == null ? "" : value.trim());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        writeTrimmed(previewUrl, dest);
        writeTrimmed(photoUrl, dest);
        writeTrimmed(description, dest);
    }

    /**
     * photoUrl comes from thumbnail and description from url. The id stays 0, and uploaded is set
     * to true.
     */
    public static Photo fromThumbnail(JSONObject photoJson) {
        Photo photo = new Photo();
        photo.photoUrl = ArrayUtils.getString(photoJson, "thumbnail");
        photo.description = ArrayUtils.getString(photoJson, "url");
        photo.uploaded = true;
        return photo;
    }

    // The older app (YellActivity) reads a photo in its own shape: these members, not parcelled.
    public String image, preview, targetName;
    public long targetId;
}
