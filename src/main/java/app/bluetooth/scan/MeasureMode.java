/*
 * Wraps one scan hit, made of the device, its ScanRecord and the RSSI, so it can cross a Parcel.
 * Only the record's raw bytes are written, and the Parcel constructor parses them again, so a
 * received copy rebuilds all parsed fields. writeToParcel and the Parcel constructor must keep the
 * same order: device, bytes, rssi.
 */
package app.bluetooth.scan;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One scan result: the device, its parsed advertisement and the signal strength. Sent as the
 * "extra_device_appear" extra of "action_device_appear".
 */
public class MeasureMode implements Parcelable {
    private final BluetoothDevice device;
    private final ScanRecord scanRecord;
    private final int rssi;

    public MeasureMode(BluetoothDevice device, ScanRecord scanRecord, int rssi) {
        this.device = device;
        this.scanRecord = scanRecord;
        this.rssi = rssi;
    }

    protected MeasureMode(Parcel in) {
        device = in.readParcelable(BluetoothDevice.class.getClassLoader());
        scanRecord = ScanRecord.parse(in.createByteArray());
        rssi = in.readInt();
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public ScanRecord getScanRecord() {
        return scanRecord;
    }

    public int getRssi() {
        return rssi;
    }

    public String getMac() {
        return device.getAddress();
    }

    /**
     * The advertised local name, else the name the system holds for the device.
     */
    public String getName() {
        // A name in the advertisement wins over the one the system caches, which may be null for
        // an unnamed device.
        String name = scanRecord.getDeviceName();
        return name != null ? name : device.getName();
    }

    @Override
    public String toString() {
        return "MeasureMode{mac=" + getMac() + ", rssi=" + rssi + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(device, flags);
        // Parcel writes a null array as length -1, and createByteArray reads it back as null,
        // which ScanRecord.parse turns into an empty record.
        dest.writeByteArray(scanRecord.getBytes());
        dest.writeInt(rssi);
    }

    public static final Creator<MeasureMode> CREATOR = new Creator<MeasureMode>() {
        @Override
        public MeasureMode createFromParcel(Parcel in) {
            return new MeasureMode(in);
        }

        @Override
        public MeasureMode[] newArray(int size) {
            return new MeasureMode[size];
        }
    };
}
