/*
 * Pairs a push type with an on/off flag and carries the pair through Android Parcels. The parcel
 * holds the type code as an int, followed by the flag as a byte.
 */
package com.evrevo.yell.model.user;

import com.evrevo.yell.model.push.PushType;

import android.os.Parcel;
import android.os.Parcelable;

public class NotificationActive implements Parcelable {

    public PushType type;
    public boolean enabled;

    public NotificationActive() {
        // nothing
    }

    public NotificationActive(PushType type, boolean enabled) {
        this.type = type;
        this.enabled = enabled;
    }

    /**
     * Reads in the same order that writeToParcel writes. A stored 0 matches no PushType, so a null
     * type comes back as null.
     */
    public NotificationActive(Parcel in) {
        type = PushType.fromCode(in.readInt());
        enabled = in.readByte() != 0;
    }

    @Override public int describeContents() {
        return 0;
    }

    @Override public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type == null ? 0 : type.typeCode);
        dest.writeByte((byte) (enabled ? 1 : 0));
    }

    public static final Creator<NotificationActive> CREATOR = new Creator<NotificationActive>() {
        @Override
        public NotificationActive createFromParcel(Parcel in) {
            return new NotificationActive(in);
        }

        @Override
        public NotificationActive[] newArray(int size) {
            return new NotificationActive[size];
        }
    };
}
