/*
 * Holds two on/off device options, carries them across Android Parcels and packs them into one int
 * bitmask. The Parcel constructor must read the bytes in the same order that writeToParcel writes
 * them.
 */
package app.scale.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 描述： 客制化功能配置类
 */
public class CustomConfig implements Parcelable {

    //是否关闭测量脂肪
    public boolean closeMeasureFat;
    public boolean effectDurable;



    /**
     * Reads one byte per flag, and any nonzero byte becomes true, in writeToParcel's order;
     * swapping the two reads would exchange the values.
     */
    public CustomConfig(Parcel in) {
        closeMeasureFat = in.readByte() != 0;
        effectDurable = in.readByte() != 0;
    }

    public static final Creator<CustomConfig> CREATOR = new Creator<CustomConfig>() {
        @Override
        public CustomConfig createFromParcel(Parcel in) {
            return new CustomConfig(in);
        }

        @Override
        public CustomConfig[] newArray(int size) {
            return new CustomConfig[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (closeMeasureFat ? 1 : 0));
        dest.writeByte((byte) (effectDurable ? 1 : 0));
    }

    @Override
    public String toString() {
        return "VaCustomConfig{" +
                "closeMeasureFat=" + closeMeasureFat +
                "effectDurable=" + effectDurable +
                '}';
    }

    public void setCloseMeasureFat(boolean closeMeasureFat){
        this.closeMeasureFat = closeMeasureFat;
    }

    /**
     * Sets effectDurable, whatever the setter's name says.
     */
    public void setLongTimeValid(boolean effectDurable){
        this.effectDurable = effectDurable;
    }

    public int toBitmask() {
        // Bit 0 holds closeMeasureFat and bit 1 holds effectDurable; for example false/true gives
        // binary 10 = 2, and both true gives 3.
        return 0x00 | ((closeMeasureFat ? 1 : 0) << 0)|((effectDurable ? 1 : 0) << 1);
    }

    public CustomConfig() {
    }
}
