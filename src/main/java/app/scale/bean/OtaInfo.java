/*
 * Gathers what a firmware update of the scale needs: its model string, hardware, firmware and
 * scale version numbers, its address, the update package bytes and that package's version. It
 * moves these across Android Parcels. Both Parcel methods use the order internalModel,
 * hardwareModel, firmwareVersion, scaleVersion, mac, otaPackage, otaVersion. In that order mac
 * comes before the package, unlike the field declarations, and both sides must keep it.
 */
package app.scale.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 描述：设备进行ota时需要的数据类
 */
public class OtaInfo implements Parcelable {

    /**
     * 体脂称型号
     */
    public String internalModel;
    /**
     * 体脂称硬件版本
     */
    public int hardwareModel;
    /**
     * 体脂称固件版本
     */
    public int firmwareVersion;
    /**
     * 体脂称版本号
     */
    public int scaleVersion;
    /**
     * 体脂称固件升级包数据
     */
    public byte[] otaPackage;
    /**
     * 体脂称mac地址
     */
    public String mac;
    /**
     * 固件升级包版本
     */
    public int otaVersion;


    /**
     * Strings and the package stay null and the ints stay 0 until the setters or fields are
     * assigned.
     */
    public OtaInfo() {
    }

    public OtaInfo(Parcel in) {
        internalModel = in.readString();
        hardwareModel = in.readInt();
        firmwareVersion = in.readInt();
        scaleVersion = in.readInt();
        mac = in.readString();
        // createByteArray reads the length-prefixed array that writeByteArray wrote, and it gives
        // null when a null array was written.
        otaPackage = in.createByteArray();
        otaVersion = in.readInt();
    }

    public static final Creator<OtaInfo> CREATOR = new Creator<OtaInfo>() {
        @Override
        public OtaInfo createFromParcel(Parcel in) {
            return new OtaInfo(in);
        }

        @Override
        public OtaInfo[] newArray(int size) {
            return new OtaInfo[size];
        }
    };

    public int getFirmwareVersion() {
        return firmwareVersion;
    }

    public int getHardwareModel() {
        return hardwareModel;
    }

    public byte[] getOtaPackage() {
        return otaPackage;
    }

    public int getOtaVersion() {
        return otaVersion;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getScaleVersion() {
        return scaleVersion;
    }

    public void setFirmwareVersion(int firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public void setHardwareModel(int hardwareModel) {
        this.hardwareModel = hardwareModel;
    }

    public void setInternalModel(String internalModel) {
        this.internalModel = internalModel;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setOtaPackage(byte[] otaPackage) {
        this.otaPackage = otaPackage;
    }

    public void setOtaVersion(int otaVersion) {
        this.otaVersion = otaVersion;
    }

    public void setScaleVersion(int scaleVersion) {
        this.scaleVersion = scaleVersion;
    }

    @Override
    public String toString() {
        // Leaves otaPackage out, so logging this does not dump the package bytes; the OTA version
        // is printed inside quotes although it is an int.
        return "WspOTAInfo{" +
                "internal_model='" + internalModel + '\'' +
                ", hardware_model=" + hardwareModel +
                ", current_firmware_version=" + firmwareVersion +
                ", scaleVersion=" + scaleVersion +
                ", mac='" + mac + '\'' +
                ", OTAVer='" + otaVersion + '\'' +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(internalModel);
        dest.writeInt(hardwareModel);
        dest.writeInt(firmwareVersion);
        dest.writeInt(scaleVersion);
        dest.writeString(mac);
        // Writes the array length and then the bytes; this must stay between mac and otaVersion to
        // match the Parcel constructor.
        dest.writeByteArray(otaPackage);
        dest.writeInt(otaVersion);
    }
}
