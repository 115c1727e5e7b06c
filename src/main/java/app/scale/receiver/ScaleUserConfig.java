/*
 * Bundles everything a scale session is configured with: Wi-Fi settings, the user list and current
 * user, and the indexes of users to delete. It also holds registration, visitor and display flags,
 * the OTA address, the encryption key, an extra device packet and an area type. Most members are
 * plain accessors; getEncryption is the one that computes, filling in a default key on first read.
 * The whole object, including its nested WifiConfig, ScaleUser and RawPacket values, travels as a
 * Parcelable whose write and read orders mirror each other.
 */
package app.scale.receiver;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import app.util.FileConstants;

import java.util.ArrayList;
import java.util.List;

public class ScaleUserConfig implements Parcelable {
    public WifiConfig wifiConfig;
    /**
     * Starts as an empty list, so getDeleteIndexList returns a list even before anything is set.
     * The getter hands out this same list, so callers add indexes to it directly.
     */
    public List<Integer> deleteUsers = new ArrayList<>();
    /**
     * Stays null until assigned, so getUserList can return null.
     */
    public List<ScaleUser> scaleUsers;
    public ScaleUser curUser;
    public boolean isRegist;
    public boolean isChange;
    public String otaUrl = "https://ota.vendor.example";
    /**
     * Empty means no key has been chosen yet; getEncryption then supplies a default.
     */
    public String encryption="";
    public boolean isVisitor;
    public boolean isReadSN;
    public boolean isDelayScreenOff;//延时休眠
    public RawPacket deviceConfig;//设备附加信息
    public boolean isCloseMeasureFat;
    public boolean isLongTimeValid;
    public int qnAreaType;

    public ScaleUserConfig() {
    }

    public ScaleUser getCurUser() {
        return curUser;
    }

    public List<Integer> getDeleteIndexList() {
        return deleteUsers;
    }

    public String getEncryption() {
        // Lazy default: with no key set, it takes FileConstants.defaultEncryption, or the built-in
        // fallback when that is empty too. It stores the result, so later calls return the same
        // value even if the global changes.
        if(TextUtils.isEmpty(encryption))
            encryption = TextUtils.isEmpty(FileConstants.defaultEncryption)?"PLACEHOLDER_KEY_":FileConstants.defaultEncryption;
        return encryption;
    }

    public RawPacket getDeviceConfig() {
        return deviceConfig;
    }

    public String getOtaUrl() {
        return otaUrl;
    }

    public int getAreaType() {
        return qnAreaType;
    }

    public List<ScaleUser> getUserList() {
        return scaleUsers;
    }

    public WifiConfig getWifiConfig() {
        return wifiConfig;
    }

    public boolean isChange() {
        return isChange;
    }

    public boolean isCloseMeasureFat() {
        return isCloseMeasureFat;
    }

    public boolean isDelayScreenOff() {
        return isDelayScreenOff;
    }

    public boolean isLongTimeValid() {
        return isLongTimeValid;
    }

    public boolean isReadSN() {
        return isReadSN;
    }

    public boolean isRegist() {
        return isRegist;
    }

    public boolean isVisitor() {
        return isVisitor;
    }

    public void setCurUser(ScaleUser curUser) {
        this.curUser = curUser;
    }

    /**
     * Setting null or "" makes the next getEncryption call fall back to the default again.
     */
    public void setEncryption(String encryption) {
        this.encryption = encryption;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void setRegist(boolean regist) {
        isRegist = regist;
    }

    public void setVisitor(boolean visitor) {
        isVisitor = visitor;
    }

    public void setWifiConfig(WifiConfig wifiConfig) {
        this.wifiConfig = wifiConfig;
    }

    /**
     * scaleUsers and deviceConfig are left out of this text.
     */
    @Override
    public String toString() {
        return "QNUserScaleConfig{" +
                "wifiConfig=" + wifiConfig +
                ", deleteUsers=" + deleteUsers +
                ", curUser=" + curUser +
                ", isRegist=" + isRegist +
                ", isChange=" + isChange +
                ", otaUrl='" + otaUrl + '\'' +
                ", encryption='" + encryption + '\'' +
                ", isVisitor=" + isVisitor +
                ", isReadSN=" + isReadSN +
                ", isDelayScreenOff=" + isDelayScreenOff +
                ", isCloseMeasureFat=" + isCloseMeasureFat +
                ", isLongTimeValid=" + isLongTimeValid +
                ", qnAreaType=" + qnAreaType +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.wifiConfig, flags);
        dest.writeList(this.deleteUsers);
        // writeTypedList writes a -1 length for a null list, and createTypedArrayList turns that
        // back into null, so a null user list survives the round trip.
        dest.writeTypedList(this.scaleUsers);
        dest.writeParcelable(this.curUser, flags);
        dest.writeByte(this.isRegist ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isChange ? (byte) 1 : (byte) 0);
        dest.writeString(this.otaUrl);
        dest.writeString(this.encryption);
        dest.writeByte(this.isVisitor ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isReadSN ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isDelayScreenOff ? (byte) 1 : (byte) 0);
        dest.writeParcelable(this.deviceConfig, flags);
        dest.writeByte(this.isCloseMeasureFat ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isLongTimeValid ? (byte) 1 : (byte) 0);
        dest.writeInt(this.qnAreaType);
    }

    /**
     * Reads fields in the same order writeToParcel writes them; changing one side without the
     * other misaligns every later field.
     */
    public ScaleUserConfig(Parcel in) {
        this.wifiConfig = in.readParcelable(WifiConfig.class.getClassLoader());
        this.deleteUsers = new ArrayList<Integer>();
        // A new list is created first because readList appends into an existing list and does not
        // create one.
        in.readList(this.deleteUsers, Integer.class.getClassLoader());
        this.scaleUsers = in.createTypedArrayList(ScaleUser.CREATOR);
        this.curUser = in.readParcelable(ScaleUser.class.getClassLoader());
        this.isRegist = in.readByte() != 0;
        this.isChange = in.readByte() != 0;
        this.otaUrl = in.readString();
        this.encryption = in.readString();
        this.isVisitor = in.readByte() != 0;
        this.isReadSN = in.readByte() != 0;
        this.isDelayScreenOff = in.readByte() != 0;
        this.deviceConfig = in.readParcelable(RawPacket.class.getClassLoader());
        this.isCloseMeasureFat = in.readByte() != 0;
        this.isLongTimeValid = in.readByte() != 0;
        this.qnAreaType = in.readInt();
    }

    public static final Creator<ScaleUserConfig> CREATOR = new Creator<ScaleUserConfig>() {
        @Override
        public ScaleUserConfig createFromParcel(Parcel source) {
            return new ScaleUserConfig(source);
        }

        @Override
        public ScaleUserConfig[] newArray(int size) {
            return new ScaleUserConfig[size];
        }
    };
}
