/*
 * Carries the Wi-Fi network name, the password, a MAC address and a server URL for the scale, as a
 * Parcelable. setSsid and setPassword return this so they can be chained, while setMac and
 * setServerUrl return nothing.
 */
package app.scale.receiver;

import android.os.Parcel;
import android.os.Parcelable;

public class WifiConfig implements Parcelable {
    public String ssid;
    public String password;
    public String mac;
    public String serverUrl;

    public WifiConfig() {
    }

    public String getPassword() {
        return password;
    }

    public String getMac() {
        return mac;
    }

    public String getSsid() {
        return ssid;
    }

    public WifiConfig setPassword(String password) {
        this.password = password;
        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public WifiConfig setSsid(String ssid) {
        this.ssid = ssid;
        return this;
    }

    /**
     * The order ssid, password, mac, serverUrl must match WifiConfig(Parcel).
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.ssid);
        dest.writeString(this.password);
        dest.writeString(this.mac);
        dest.writeString(this.serverUrl);
    }

    /**
     * A null string written by writeToParcel reads back as null here, so each field keeps its
     * unset state across the parcel.
     */
    public WifiConfig(Parcel in) {
        this.ssid = in.readString();
        this.password = in.readString();
        this.mac = in.readString();
        this.serverUrl = in.readString();
    }

    public static final Parcelable.Creator<WifiConfig> CREATOR = new Parcelable.Creator<WifiConfig>() {
        @Override
        public WifiConfig createFromParcel(Parcel source) {
            return new WifiConfig(source);
        }

        @Override
        public WifiConfig[] newArray(int size) {
            return new WifiConfig[size];
        }
    };
}
