/*
 * A measurement snapshot taken from one scan result. loadData fills in the device identity through
 * fillBasicInfo. Unless the reading is flagged unstable, it then uses parseExtra to decode age,
 * weight, and the athlete, male and pregnant flags from the scan record. extraFlag changes only
 * through its setter. Both parcel paths must keep one shared field order.
 */
package app.scale.receiver;

import android.os.Parcel;
import android.os.Parcelable;

import app.bluetooth.scan.MeasureMode;
import app.core.protocol.bean.ScaleData;
import app.core.protocol.parser.ScaleParser;
import app.config.ComputeUtil;
import app.util.FileConstants;

public class MeasureRecord implements Parcelable {

    public String mac;
    public String name;
    public String modeId;
    public int rssi;
    public int age;
    public double weight;
    public boolean male;
    public boolean athlete;
    public boolean pregnant;
    public boolean extraFlag;
    public boolean enabled;

    public MeasureRecord() {
    }

    /**
     * The field order here must match writeToParcel exactly, and each boolean is restored by
     * testing its byte for nonzero.
     */
    public MeasureRecord(Parcel in) {
        mac = in.readString();
        name = in.readString();
        modeId = in.readString();
        rssi = in.readInt();
        age = in.readInt();
        weight = in.readDouble();
        male = in.readByte() != 0;
        athlete = in.readByte() != 0;
        pregnant = in.readByte() != 0;
        extraFlag = in.readByte() != 0;
        enabled = in.readByte() != 0;
    }

    public final void fillBasicInfo(MeasureMode device) {
        mac = device.getMac();
        modeId = ScaleParser.getModelName(device);
        // The display name is looked up from the model info of the model id derived just above, so
        // modeId has to be set first.
        name = FileConstants.getModelInfo(modeId).getName();
        rssi = device.getRssi();
    }

    public final void parseExtra(byte[] record) {
        // Always decodes with the fixed command code 123, whatever code the scan itself carried; a
        // null parse leaves all measured fields unchanged.
        ScaleData data = ScaleData.parse(record, 123);
        if (data == null) return;
        age = ComputeUtil.parseAge(data.getValue());
        weight = data.getWeight();
        this.athlete = data.isAthlete();
        this.male = data.isMale();
        this.pregnant = data.isPregnant();
    }

    public void loadData(MeasureMode device, boolean unstable) {
        byte[] record = device.getScanRecord().getBytes();
        this.fillBasicInfo(device);
        // An unstable reading keeps age, weight and the flags from any earlier call, or 0 and
        // false on a new record.
        if (!unstable) {
            this.parseExtra(record);
        }
    }

    public String getMac() {
        return mac;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void setExtraFlag(boolean extraFlag) {
        this.extraFlag = extraFlag;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mac);
        dest.writeString(name);
        dest.writeString(modeId);
        dest.writeInt(rssi);
        dest.writeInt(age);
        dest.writeDouble(weight);
        dest.writeByte((byte) (male ? 1 : 0));
        dest.writeByte((byte) (athlete ? 1 : 0));
        dest.writeByte((byte) (pregnant ? 1 : 0));
        dest.writeByte((byte) (extraFlag ? 1 : 0));
        dest.writeByte((byte) (enabled ? 1 : 0));
    }

    public static final Creator<MeasureRecord> CREATOR = new Creator<MeasureRecord>() {
        @Override
        public MeasureRecord createFromParcel(Parcel in) {
            return new MeasureRecord(in);
        }

        @Override
        public MeasureRecord[] newArray(int size) {
            return new MeasureRecord[size];
        }
    };
}
