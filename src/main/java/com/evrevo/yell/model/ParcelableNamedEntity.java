/*
 * NamedEntity that writes its id and name to a Parcel and reads them back. Subclasses append their
 * own fields after these two.
 */
package com.evrevo.yell.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ParcelableNamedEntity extends NamedEntity implements Parcelable {

    public static final Creator<ParcelableNamedEntity> CREATOR = new Creator<ParcelableNamedEntity>() {
        @Override
        public ParcelableNamedEntity createFromParcel(Parcel source) {
            return new ParcelableNamedEntity(source);
        }

        @Override
        public ParcelableNamedEntity[] newArray(int size) {
            return new ParcelableNamedEntity[size];
        }
    };

    /**
     * For subclasses that fill in id and name themselves.
     */
    protected ParcelableNamedEntity() {
    }

    protected ParcelableNamedEntity(NamedEntity entity) {
        this.id = entity.id;
        this.name = entity.name;
    }

    /**
     * Reads the id and then the name, the order writeToParcel writes them.
     */
    public ParcelableNamedEntity(Parcel source) {
        this.id = source.readLong();
        this.name = source.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeString(this.name);
    }

    /**
     * This object is already parcelable, so it returns itself, and final stops subclasses from
     * overriding the method.
     */
    @Override
    public final ParcelableNamedEntity toParcelable() {
        return this;
    }
}
