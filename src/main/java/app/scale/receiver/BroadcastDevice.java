/*
 * Holds what one advertisement from a broadcast-type scale reports: its identity, its signal
 * strength and the latest reading. handleScan chains the steps. It first decides unit-change
 * support from the command code, then fills the identity through updateFromDevice. After that,
 * parseBroadcast decodes the weight and unit, plus the measure code and resistance once the
 * reading is complete. The object is Parcelable, and the parcel constructor reads the fields in
 * exactly the order writeToParcel writes them.
 */
package app.scale.receiver;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import app.bluetooth.scan.MeasureMode;
import app.core.protocol.bean.ScaleData;
import app.core.protocol.parser.ScaleParser;
import app.config.ComputeUtil;
import app.config.SdkConfig;
import app.util.FileConstants;

/**
 * 广播类型设备
 */
public class BroadcastDevice implements Parcelable {

    public String mac;
    public String name;
    public String modeId;
    public String bluetoothName;
    public int rssi;
    /**
     * Boxed so it can stay null until updateFromDevice runs; writeValue and readValue carry that
     * null through a parcel.
     */
    public Boolean supportUnitChange;
    public int unit;
    public double weight;
    public boolean complete;
    public int measureCode;
    public int resistanceValue;

    public BroadcastDevice() {
    }

    /**
     * Reads fields in the same order writeToParcel writes them; a field added or moved on one side
     * only makes every later field read from the wrong position.
     */
    public BroadcastDevice(Parcel in) {
        mac = in.readString();
        name = in.readString();
        modeId = in.readString();
        bluetoothName = in.readString();
        rssi = in.readInt();
        supportUnitChange = (Boolean) in.readValue(Boolean.class.getClassLoader());
        unit = in.readInt();
        weight = in.readDouble();
        complete = in.readByte() != 0;
        measureCode = in.readInt();
        resistanceValue = in.readInt();
    }

    /**
     * Copies identity from the scan result; the display name comes from the model info looked up
     * with the model id derived just before it.
     */
    public final void updateFromDevice(MeasureMode device, boolean support) {
        mac = device.getMac();
        modeId = ScaleParser.getModelName(device);
        name = FileConstants.getModelInfo(modeId).getName();
        String deviceName = device.getDevice().getName();
        // Falls back to the MAC when the system reports no device name, so bluetoothName is not
        // null after this call.
        bluetoothName = deviceName == null ? device.getMac() : deviceName;
        rssi = device.getRssi();
        supportUnitChange = support;
    }

    public final void parseBroadcast(byte[] record, int code) {
        ScaleData data = ScaleData.parse(record, code);
        // Data that cannot be parsed leaves every field unchanged.
        if (data == null) return;
        boolean isComplete = data.isComplete();
        unit = ComputeUtil.parseUnit(data.getValue());
        // Each parsed broadcast writes its unit into the DeviceConfig held by SdkConfig, and
        // registers a new one only when none was set.
        DeviceConfig config = SdkConfig.getInstance().getConfig();
        if (config == null) config = new DeviceConfig();
        config.setRetryCount(unit);
        SdkConfig.getInstance().setConfig(config);
        weight = data.getWeight();
        complete = isComplete;
        // Measure code and resistance are refreshed only on a complete reading; an incomplete one
        // keeps the values of the last complete reading, or 0 on a new object.
        if (isComplete) {
            measureCode = data.getMeasureCode();
            resistanceValue = data.getResistance();
        }
    }

    public void handleScan(Context context, MeasureMode device) {
        byte[] record = device.getScanRecord().getBytes();
        int code = ScaleParser.getCommandCode(device);
        // Code 120 means no unit-change support and 121 or 124 mean support; any other code leaves
        // the identity fields untouched, and only the reading is parsed.
        if (code == 120) {
            this.updateFromDevice(device, false);
        } else if (code == 121 || code == 124) {
            this.updateFromDevice(device, true);
        }
        this.parseBroadcast(record, code);
    }

    public String getMac() {
        return mac;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "QNBleBroadcastDevice{" +
                ", mac='" + mac + '\'' +
                ", name='" + name + '\'' +
                ", modeId='" + modeId + '\'' +
                ", bluetoothName='" + bluetoothName + '\'' +
                ", RSSI=" + rssi +
                ", supportUnitChange=" + supportUnitChange +
                ", unit=" + unit +
                ", weight=" + weight +
                ", isComplete=" + complete +
                ", measureCode=" + measureCode +
                ", resistanceValue=" + resistanceValue +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mac);
        dest.writeString(name);
        dest.writeString(modeId);
        dest.writeString(bluetoothName);
        dest.writeInt(rssi);
        dest.writeValue(supportUnitChange);
        dest.writeInt(unit);
        dest.writeDouble(weight);
        // The boolean travels as one byte, 1 or 0, and the constructor treats any nonzero byte as
        // true.
        dest.writeByte((byte) (complete ? 1 : 0));
        dest.writeInt(measureCode);
        dest.writeInt(resistanceValue);
    }

    public static final Creator<BroadcastDevice> CREATOR = new Creator<BroadcastDevice>() {
        @Override
        public BroadcastDevice createFromParcel(Parcel in) {
            return new BroadcastDevice(in);
        }

        @Override
        public BroadcastDevice[] newArray(int size) {
            return new BroadcastDevice[size];
        }
    };
}
