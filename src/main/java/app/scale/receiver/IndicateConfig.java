/*
 * A set of display toggles for a scale, one boolean for each item: user name, BMI, bone, fat,
 * muscle, water, heart rate, weather, voice, plus weightExtend. Every toggle starts true. The
 * object crosses process boundaries as a Parcelable made of ten single bytes.
 */
package app.scale.receiver;

import android.os.Parcel;
import android.os.Parcelable;

public class IndicateConfig implements Parcelable {

    /**
     * All ten toggles default to true, so a newly constructed config shows every item until a
     * setter turns one off.
     */
    public boolean showUserName = true;
    public boolean showBmi = true;
    public boolean showBone = true;
    public boolean showFat = true;
    public boolean showMuscle = true;
    public boolean showWater = true;
    public boolean showHeartRate = true;
    public boolean showWeather = true;
    public boolean weightExtend = true;
    public boolean showVoice = true;

    public IndicateConfig() {
    }

    /**
     * Reads the ten bytes in the order writeToParcel writes them, and any nonzero byte becomes
     * true; reordering either side shifts every later flag onto the wrong field.
     */
    public IndicateConfig(Parcel in) {
        showUserName = in.readByte() != 0;
        showBmi = in.readByte() != 0;
        showBone = in.readByte() != 0;
        showFat = in.readByte() != 0;
        showMuscle = in.readByte() != 0;
        showWater = in.readByte() != 0;
        showHeartRate = in.readByte() != 0;
        showWeather = in.readByte() != 0;
        weightExtend = in.readByte() != 0;
        showVoice = in.readByte() != 0;
    }


    public boolean isShowBmi() {
        return showBmi;
    }

    public boolean isShowBone() {
        return showBone;
    }

    public boolean isShowFat() {
        return showFat;
    }

    public boolean isShowHeartRate() {
        return showHeartRate;
    }

    public boolean isShowMuscle() {
        return showMuscle;
    }

    /**
     * Returns 0 because the parcel holds only primitive bytes and no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public boolean isShowUserName() {
        return showUserName;
    }

    public boolean isShowWater() {
        return showWater;
    }

    public boolean isShowWeather() {
        return showWeather;
    }

    public boolean isShowVoice() {
        return showVoice;
    }

    public boolean isWeightExtend() {
        return weightExtend;
    }

    /**
     * Setters only assign the field, with no check and no notification, so the change is seen only
     * by code that reads this config afterwards.
     */
    public void setShowBmi(boolean showBmi) {
        this.showBmi = showBmi;
    }

    public void setShowBone(boolean showBone) {
        this.showBone = showBone;
    }

    public void setShowFat(boolean showFat) {
        this.showFat = showFat;
    }

    public void setShowHeartRate(boolean showHeartRate) {
        this.showHeartRate = showHeartRate;
    }

    public void setShowMuscle(boolean showMuscle) {
        this.showMuscle = showMuscle;
    }

    public void setShowUserName(boolean showUserName) {
        this.showUserName = showUserName;
    }

    public void setShowWater(boolean showWater) {
        this.showWater = showWater;
    }

    @Override
    public String toString() {
        // Lists all ten toggles in field order.
        return "QNIndicateConfig{" +
                "showUserName=" + showUserName +
                ", showBmi=" + showBmi +
                ", showBone=" + showBone +
                ", showFat=" + showFat +
                ", showMuscle=" + showMuscle +
                ", showWater=" + showWater +
                ", showHeartRate=" + showHeartRate +
                ", showWeather=" + showWeather +
                ", weightExtend=" + weightExtend +
                ", showVoice=" + showVoice +
                '}';
    }

    public void setShowWeather(boolean showWeather) {
        this.showWeather = showWeather;
    }

    public void setShowVoice(boolean showVoice) {
        this.showVoice = showVoice;
    }

    public void setWeightExtend(boolean weightExtend) {
        this.weightExtend = weightExtend;
    }

    /**
     * Writes each toggle as one byte, 1 for true and 0 for false, in the order the parcel
     * constructor reads them back.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (showUserName ? 1 : 0));
        dest.writeByte((byte) (showBmi ? 1 : 0));
        dest.writeByte((byte) (showBone ? 1 : 0));
        dest.writeByte((byte) (showFat ? 1 : 0));
        dest.writeByte((byte) (showMuscle ? 1 : 0));
        dest.writeByte((byte) (showWater ? 1 : 0));
        dest.writeByte((byte) (showHeartRate ? 1 : 0));
        dest.writeByte((byte) (showWeather ? 1 : 0));
        dest.writeByte((byte) (weightExtend ? 1 : 0));
        dest.writeByte((byte) (showVoice ? 1 : 0));
    }

    /**
     * Rebuilds instances through the parcel constructor; newArray only allocates an empty array of
     * the requested size.
     */
    public static final Creator<IndicateConfig> CREATOR = new Creator<IndicateConfig>() {
        @Override
        public IndicateConfig createFromParcel(Parcel in) {
            return new IndicateConfig(in);
        }

        @Override
        public IndicateConfig[] newArray(int size) {
            return new IndicateConfig[size];
        }
    };
}
