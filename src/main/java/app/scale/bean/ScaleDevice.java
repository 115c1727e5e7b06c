/*
 * Mutable bean describing the scale being connected, filled through setters and handed to the
 * managers and decoders. Every field is also public. All WSP capability flags are packed into
 * wspSetting, and each is, supports and needs method tests a single bit of it. Setting wspSetting
 * therefore sets every capability at once.
 */
package app.scale.bean;

/**
 * 描述：连接时交给各个管理类和解析类的秤端信息
 * <p>
 * type is the protocol code of the scale (1, 127, 128, 129, 130, 131, ...), which also selects
 * the decoder. wspSetting holds the WSP capability bits, one per flag:
 * bit 0 WSP (Wi-Fi) scale, bit 1 Bluetooth/Wi-Fi dual mode, bit 2 device information readable,
 * bit 3 user list refresh, bit 4 Wi-Fi scan, bit 5 stored data, bit 6 time zone sync.
 */
public class ScaleDevice {

    public String mac;
    public String modelId;
    public String deviceName;
    public int type;
    public int measureMethod;
    public boolean fixedAlgorithm;
    public boolean autoConnect;
    public int deviceCategory;
    public boolean compatMode;
    public boolean delayScreenOff;
    public boolean readSN;
    public int hardwareVersion;
    public int firmwareVersion;
    public OtaInfo otaInfo;
    public WifiInfo wifiInfo;
    /**
     * No setter; it is read through getFirmwareData and only written through the public field.
     */
    public byte[] firmwareData;
    public int wspSetting;
    /**
     * Like latitude and longitude, this has a getter but no setter, so only a direct field write
     * changes it.
     */
    public int weightUnit;
    public String latitude;
    public String longitude;

    /**
     * Leaves every int at 0, so wspSetting starts at 0 and every capability query returns false
     * until setWspSetting runs.
     */
    public ScaleDevice() {
    }

    //======== Getter ========

    public String getMac() {
        return mac;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public int getType() {
        return type;
    }

    public int getMeasureMethod() {
        return measureMethod;
    }

    public OtaInfo getOtaInfo() {
        return otaInfo;
    }

    public WifiInfo getWifiInfo() {
        return wifiInfo;
    }

    public byte[] getFirmwareData() {
        return firmwareData;
    }

    public int getWeightUnit() {
        return weightUnit;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public boolean isWspDevice() {
        // Bit 0, value 1. For example, wspSetting 33 is 32 + 1, which gives a WSP device that also
        // supports stored data.
        return (wspSetting & 1) != 0;
    }

    public boolean isBleDualMode() {
        // Bit 1, value 2. For example, wspSetting 6 (binary 110) makes this and
        // supportsDeviceInfoRead true while isWspDevice stays false.
        return (wspSetting & (1 << 1)) != 0;
    }

    public boolean supportsDeviceInfoRead() {
        return (wspSetting & (1 << 2)) != 0;
    }

    public boolean needsUserRefresh() {
        return (wspSetting & (1 << 3)) != 0;
    }

    public boolean isWifiScanSupported() {
        return (wspSetting & (1 << 4)) != 0;
    }

    public boolean supportsStoredData() {
        // Bit 5, value 32.
        return (wspSetting & (1 << 5)) != 0;
    }

    public boolean needsTimeSync() {
        // Bit 6, value 64. wspSetting 127 turns on all seven capabilities.
        return (wspSetting & (1 << 6)) != 0;
    }

    //======== Setter ========

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setMeasureMethod(int measureMethod) {
        this.measureMethod = measureMethod;
    }

    public void setFixedAlgorithm(boolean fixedAlgorithm) {
        this.fixedAlgorithm = fixedAlgorithm;
    }

    public void setAutoConnect(boolean autoConnect) {
        this.autoConnect = autoConnect;
    }

    public void setDeviceCategory(int deviceCategory) {
        this.deviceCategory = deviceCategory;
    }

    public void setCompatMode(boolean compatMode) {
        this.compatMode = compatMode;
    }

    public void setDelayScreenOff(boolean delayScreenOff) {
        this.delayScreenOff = delayScreenOff;
    }

    public void setReadSN(boolean readSN) {
        this.readSN = readSN;
    }

    public void setHardwareVersion(int hardwareVersion) {
        this.hardwareVersion = hardwareVersion;
    }

    public void setFirmwareVersion(int firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public void setOtaInfo(OtaInfo otaInfo) {
        this.otaInfo = otaInfo;
    }

    public void setWifiInfo(WifiInfo wifiInfo) {
        this.wifiInfo = wifiInfo;
    }

    /**
     * Replaces every capability bit at once. To change one flag, OR it into the old value or mask
     * it out; passing a single bit alone clears all the others.
     */
    public void setWspSetting(int wspSetting) {
        this.wspSetting = wspSetting;
    }

    @Override
    public String toString() {
        // Leaves out deviceName, the boolean options, the versions, firmwareData, the weight unit
        // and the coordinates.
        return "ScaleDevice{" +
                "mac='" + mac + '\'' +
                ", modelId='" + modelId + '\'' +
                ", type=" + type +
                ", measureMethod=" + measureMethod +
                ", wspSetting=" + wspSetting +
                ", otaInfo=" + otaInfo +
                ", wifiInfo=" + wifiInfo +
                '}';
    }
}
