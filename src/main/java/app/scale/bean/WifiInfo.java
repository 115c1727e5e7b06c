/*
 * Holds the Wi-Fi network name and password, two server URLs, an encryption key and a signal
 * strength for a Wi-Fi scale, and moves them across Android Parcels. The Parcel constructor reads
 * the five strings and then rssi, in exactly the order writeToParcel writes them.
 */
package app.scale.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 描述：wifi设备需要设置的wifi相关信息
 */
public class WifiInfo implements Parcelable {

    public String wifiName;
    public String wifiPassword;
    public String serverUrl;
    public String fotaUrl;
    public String encryptionKey;
    /**
     * rssi is set by setRssi or directly on the field; Parcels and toString carry it.
     */
    public int rssi;

    public WifiInfo() {
    }

    /**
     * Reads in the order name, password, server URL, fota URL, key, rssi; any change here needs
     * the same change in writeToParcel.
     */
    public WifiInfo(Parcel in) {
        wifiName = in.readString();
        wifiPassword = in.readString();
        serverUrl = in.readString();
        fotaUrl = in.readString();
        encryptionKey = in.readString();
        rssi = in.readInt();
    }

    public static final Creator<WifiInfo> CREATOR = new Creator<WifiInfo>() {
        @Override
        public WifiInfo createFromParcel(Parcel in) {
            return new WifiInfo(in);
        }

        @Override
        public WifiInfo[] newArray(int size) {
            return new WifiInfo[size];
        }
    };

    public String getEncryptionKey() {
        return encryptionKey;
    }

    public String getFotaUrl() {
        return fotaUrl;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public String getWifiName() {
        return wifiName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getWifiPassword() {
        return wifiPassword;
    }

    public void setEncryptionKey(String encryptionKey) {
        this.encryptionKey = encryptionKey;
    }

    public void setFotaUrl(String fotaUrl) {
        this.fotaUrl = fotaUrl;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public void setWifiName(String wifiName) {
        this.wifiName = wifiName;
    }

    public void setWifiPassword(String wifiPassword) {
        this.wifiPassword = wifiPassword;
    }

    @Override
    public String toString() {
        // Includes every field, wifiPassword and encryptionKey as well, and prints rssi inside
        // quotes although it is an int.
        return "WSPWiFIInfo{" +
                "wifiName='" + wifiName + '\'' +
                ", wifiPassword='" + wifiPassword + '\'' +
                ", serverUrl='" + serverUrl + '\'' +
                ", fotaUrl='" + fotaUrl + '\'' +
                ", encryptionKey='" + encryptionKey + '\'' +
                ", rssi='" + rssi + '\'' +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeString accepts null, and readString gives null back, so unset fields come through a
        // round trip as null.
        dest.writeString(wifiName);
        dest.writeString(wifiPassword);
        dest.writeString(serverUrl);
        dest.writeString(fotaUrl);
        dest.writeString(encryptionKey);
        dest.writeInt(rssi);
    }
}
