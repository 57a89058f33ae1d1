/*
 * Parcelable form of a Category that carries id, name, urlName and parentId; subcategories are not
 * copied.
 */
package com.evrevo.yell.model;

import android.os.Parcel;

public class ParcelableCategory extends ParcelableNamedEntity {

    public String urlName;
    public long parentId;

    /**
     * CREATOR lets a Parcel rebuild this exact subclass rather than the base
     * ParcelableNamedEntity.
     */
    public static final Creator<ParcelableCategory> CREATOR = new Creator<ParcelableCategory>() {
        @Override
        public ParcelableCategory createFromParcel(Parcel source) {
            return new ParcelableCategory(source);
        }

        @Override
        public ParcelableCategory[] newArray(int size) {
            return new ParcelableCategory[size];
        }
    };


    public ParcelableCategory (Category category) {
        super(category);

        this.urlName = category.urlName;
        this.parentId = category.parentId;
    }

    /**
     * Reads urlName and then parentId after the superclass's id and name, the same order
     * writeToParcel writes them. Changing the order on one side only misreads every later field.
     */
    public ParcelableCategory(Parcel source) {
        super(source);

        this.urlName = source.readString();
        this.parentId = source.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.urlName);
        dest.writeLong(this.parentId);
    }
}
