/*
 * Describes one scale found in a scan: its identity, signal strength, model capabilities and
 * per-protocol limits. parseDevice fills it from a scan result. It first derives the model id,
 * name and precision from model info. It then branches on the command code to set the weight
 * limit, stability and measuring flags. For code 131 it also sets user slots, feature flags and
 * version numbers. isProtocol101 and isMultiUser test the stored code directly. The parcel
 * constructor and writeToParcel share one field order.
 */
package app.scale.receiver;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import app.bluetooth.scan.MeasureMode;
import app.scale.bean.OtaInfo;
import app.core.protocol.parser.ScaleParser;
import app.util.AlgorithmMatcher;
import app.util.FileConstants;
import base.common.util.model.ProtocolHelper;

/**
 * 设备基本信息
 */
public class ScaleDevice implements Parcelable {

    public String mac;
    /**
     * These defaults apply only to the no-arg constructor; the parcel constructor and parseDevice
     * overwrite them.
     */
    public String name = "Scale";
    public String modeId = "0000";
    public String bluetoothName;
    public int rssi;
    public boolean supportUnitChange;
    public boolean stable;
    public boolean paused;
    public boolean measuring;
    public int userCount;
    public int userId;
    public boolean heartRateEnabled;
    public boolean bodyFatEnabled;
    public int precision;
    public boolean boneEnabled;
    public boolean bmiEnabled;
    public int maxWeight = 100;
    public boolean photoEnabled;
    public boolean waterEnabled;
    /**
     * For code 131 with OTA info, minValue gets the firmware version and maxValue the hardware
     * model, which getFirmwareVersion and getHardwareVersion return; stepValue gets the scale
     * version.
     */
    public int minValue;
    public int maxValue;
    public int protocolType;
    public int stepValue;
    public boolean extendFlag;
    public int wspSetting;

    public ScaleDevice() {
    }

    /**
     * Reads in the same order writeToParcel writes; a field added on one side only shifts every
     * later value.
     */
    public ScaleDevice(Parcel in) {
        mac = in.readString();
        name = in.readString();
        modeId = in.readString();
        bluetoothName = in.readString();
        rssi = in.readInt();
        supportUnitChange = in.readByte() != 0;
        stable = in.readByte() != 0;
        paused = in.readByte() != 0;
        measuring = in.readByte() != 0;
        userCount = in.readInt();
        userId = in.readInt();
        heartRateEnabled = in.readByte() != 0;
        bodyFatEnabled = in.readByte() != 0;
        precision = in.readInt();
        boneEnabled = in.readByte() != 0;
        bmiEnabled = in.readByte() != 0;
        maxWeight = in.readInt();
        photoEnabled = in.readByte() != 0;
        waterEnabled = in.readByte() != 0;
        minValue = in.readInt();
        maxValue = in.readInt();
        protocolType = in.readInt();
        stepValue = in.readInt();
        extendFlag = in.readByte() != 0;
        wspSetting = in.readInt();
    }

    public int getProtocolType() {
        return protocolType;
    }

    public int getPrecision() {
        return precision;
    }

    public boolean isExtendFlag() {
        return extendFlag;
    }

    public boolean isBmiEnabled() {
        return bmiEnabled;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Fills this instance from a scan result and returns it for chaining. Fields a branch does not
     * assign keep their earlier values, so on a new instance paused stays false unless the code is
     * 124, and the feature flags stay false unless code 131 or a default sub-branch sets them.
     */
    public ScaleDevice parseDevice(MeasureMode device) {
        this.mac = device.getMac();
        // A model the helper marks as special gets the fixed id 0334 instead of the parsed one;
        // name and precision are then looked up from whichever id was chosen.
        this.modeId = ProtocolHelper.isSpecialModel(device) ? "0334" : ScaleParser.getModelName(device);
        this.name = FileConstants.getModelInfo(modeId).getName();
        String deviceName = device.getDevice().getName();
        // Falls back to the MAC when the system reports no device name.
        this.bluetoothName = deviceName == null ? device.getMac() : deviceName;
        this.rssi = device.getRssi();
        this.supportUnitChange = ScaleParser.checkUnitChange(device.getScanRecord());
        this.precision = FileConstants.getModelInfo(modeId).getPrecision();
        // The command code drives the switch below and is kept for isProtocol101 and isMultiUser.
        this.protocolType = ScaleParser.getCommandCode(device);
        // 按协议类型设置体重上限与测量状态
        switch (protocolType) {
            case 120:
                this.maxWeight = 120;
                this.stable = false;
                this.measuring = false;
                break;
            case 121:
                this.maxWeight = 120;
                this.stable = false;
                this.measuring = true;
                break;
            case 123:
                this.maxWeight = 130;
                this.stable = false;
                this.measuring = false;
                break;
            case 101:
                this.maxWeight = 130;
                this.stable = false;
                this.measuring = true;
                break;
            case 124:
                this.maxWeight = 120;
                this.paused = true;
                this.stable = false;
                this.measuring = true;
                break;
            case 131:
                this.maxWeight = 140;
                this.stable = true;
                this.measuring = true;
                int deviceUserCount = ScaleParser.getUserCount(device);
                // A reported user count of 0 is read as 8 slots; any other count is kept as is, so
                // 4 stays 4.
                this.userCount = deviceUserCount == 0 ? 8 : deviceUserCount;
                this.userId = ScaleParser.getUserId(device);
                this.bmiEnabled = ScaleParser.isBmiSupported(device);
                this.heartRateEnabled = ScaleParser.isHeartRateSupported(device);
                this.bodyFatEnabled = ScaleParser.isBodyFatSupported(device);
                this.waterEnabled = ScaleParser.isWaterSupported(device);
                this.extendFlag = ScaleParser.isExtendFlagSupported(device);
                this.wspSetting = ScaleParser.getWspSetting(device);
                // Photo support is switched on when photo info exists and is never switched off
                // here.
                if (ScaleParser.getPhotoInfo(device) != null) this.photoEnabled = true;
                OtaInfo deviceOta = ScaleParser.getOtaInfo(device);
                // Without OTA info the three version fields keep their earlier values, which are 0
                // on a new instance.
                if (deviceOta != null) {
                    this.minValue = deviceOta.getFirmwareVersion();
                    this.maxValue = deviceOta.getHardwareModel();
                    this.stepValue = deviceOta.getScaleVersion();
                }
                break;
            default:
                // Reached only for codes outside 120, 121, 123, 101, 124 and 131; the name check
                // runs first, so a scale with this exact Bluetooth name gets limit 160 even with
                // code 127, 128 or 129.
                if (!TextUtils.isEmpty(bluetoothName) && bluetoothName.equals("QN-HS")) {
                    this.maxWeight = 160;
                    // Re-reads the model id without the special-model substitution, while name and
                    // precision stay those of the id chosen earlier.
                    this.modeId = ScaleParser.getModelName(device);
                    this.stable = true;
                    this.measuring = false;
                } else if (protocolType == 127) {
                    this.maxWeight = 100;
                    this.stable = false;
                    this.measuring = true;
                    this.heartRateEnabled = true;
                } else if (protocolType == 128 || protocolType == 129) {
                    this.maxWeight = 140;
                    this.stable = false;
                    this.measuring = true;
                } else {
                    this.maxWeight = 100;
                    // Only code 130 counts as stable here; for example, code 125 without the
                    // checked name ends with limit 100, stable false, measuring true, and bone
                    // support only if the helper marks the model special.
                    this.stable = protocolType == 130;
                    this.measuring = true;
                    this.boneEnabled = ProtocolHelper.isSpecialModel(device);
                }
                break;
        }
        return this;
    }

    public String getBluetoothName() {
        return bluetoothName;
    }

    public int getMaxWeight() {
        return maxWeight;
    }

    public String getMac() {
        return mac;
    }

    public String getModeId() {
        return modeId;
    }

    public String getName() {
        return name;
    }

    public int getFirmwareVersion() {
        return minValue;
    }

    public int getHardwareVersion() {
        return maxValue;
    }

    /**
     * The algorithm used when the user chose none: the standard one.
     */
    public int getDefaultAlgorithm() {
        return AlgorithmMatcher.STANDARD;
    }

    public int getWspSetting() {
        return wspSetting;
    }

    public boolean isPaused() {
        return paused;
    }

    public boolean isProtocol101() {
        return protocolType == 101;
    }

    public boolean isSupportUnitChange() {
        return supportUnitChange;
    }

    public boolean isHeartRateEnabled() {
        return heartRateEnabled;
    }

    public boolean isBodyFatEnabled() {
        return bodyFatEnabled;
    }

    public boolean isWaterEnabled() {
        return waterEnabled;
    }

    public boolean isStable() {
        return stable;
    }

    public boolean isMultiUser() {
        // Codes 128 and 129 count as multi-user; parseDevice gives them limit 140 unless the name
        // check in the default branch matched first.
        return protocolType == 128 || protocolType == 129;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes in the order the parcel constructor reads, with each boolean stored as one byte,
        // 1 or 0.
        dest.writeString(mac);
        dest.writeString(name);
        dest.writeString(modeId);
        dest.writeString(bluetoothName);
        dest.writeInt(rssi);
        dest.writeByte((byte) (supportUnitChange ? 1 : 0));
        dest.writeByte((byte) (stable ? 1 : 0));
        dest.writeByte((byte) (paused ? 1 : 0));
        dest.writeByte((byte) (measuring ? 1 : 0));
        dest.writeInt(userCount);
        dest.writeInt(userId);
        dest.writeByte((byte) (heartRateEnabled ? 1 : 0));
        dest.writeByte((byte) (bodyFatEnabled ? 1 : 0));
        dest.writeInt(precision);
        dest.writeByte((byte) (boneEnabled ? 1 : 0));
        dest.writeByte((byte) (bmiEnabled ? 1 : 0));
        dest.writeInt(maxWeight);
        dest.writeByte((byte) (photoEnabled ? 1 : 0));
        dest.writeByte((byte) (waterEnabled ? 1 : 0));
        dest.writeInt(minValue);
        dest.writeInt(maxValue);
        dest.writeInt(protocolType);
        dest.writeInt(stepValue);
        dest.writeByte((byte) (extendFlag ? 1 : 0));
        dest.writeInt(wspSetting);
    }

    public static final Creator<ScaleDevice> CREATOR = new Creator<ScaleDevice>() {
        @Override
        public ScaleDevice createFromParcel(Parcel in) {
            return new ScaleDevice(in);
        }

        @Override
        public ScaleDevice[] newArray(int size) {
            return new ScaleDevice[size];
        }
    };
}
