/*
 * Carries one Date through a Parcel as its millisecond count, so the time to set on the scale
 * survives a hop between components; writeToParcel and the Parcel constructor exchange exactly one
 * long.
 */
package sdk.scale.device.wsp.model.request;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * The time to set on a WSP scale, sent with the "action_send_wsp_cmd" broadcast.
 */
public class TimeSyncData implements Parcelable {
    public Date time;

    public TimeSyncData() {
    }

    public TimeSyncData(Parcel in) {
        // Reads back the single long that writeToParcel wrote, so 1700000000000 becomes that same
        // instant again.
        time = new Date(in.readLong());
    }

    public static final Creator<TimeSyncData> CREATOR = new Creator<TimeSyncData>() {
        @Override
        public TimeSyncData createFromParcel(Parcel in) {
            return new TimeSyncData(in);
        }

        @Override
        public TimeSyncData[] newArray(int size) {
            return new TimeSyncData[size];
        }
    };

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // time must be set before the object is written, because its millisecond count is taken
        // directly and no marker value stands in for a missing date.
        dest.writeLong(time.getTime());
    }
}
