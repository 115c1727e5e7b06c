/*
 * A Parcelable pair of a raw byte payload and an integer flag word, carried without
 * interpretation.
 */
package app.scale.receiver;

import android.os.Parcel;
import android.os.Parcelable;

public class RawPacket implements Parcelable {
    public byte[] payload;
    public int flags;

    public RawPacket() {
    }

    public RawPacket(Parcel in) {
        // createByteArray mirrors writeByteArray, so a null payload comes back as null rather than
        // as an empty array.
        payload = in.createByteArray();
        flags = in.readInt();
    }


    public byte[] getPayload() {
        return payload;
    }

    public int getFlags() {
        return flags;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByteArray(payload);
        // this.flags is required because the parameter named flags shadows the field.
        dest.writeInt(this.flags);
    }

    public static final Creator<RawPacket> CREATOR = new Creator<RawPacket>() {
        @Override
        public RawPacket createFromParcel(Parcel in) {
            return new RawPacket(in);
        }

        @Override
        public RawPacket[] newArray(int size) {
            return new RawPacket[size];
        }
    };
}
