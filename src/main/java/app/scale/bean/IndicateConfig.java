/*
 * Carries ten boolean display switches, each defaulting to true, and moves them across Android
 * Parcels. writeToParcel and the Parcel constructor handle the flags as one byte each, in the same
 * fixed order. A new field has to go in at the same position in both methods, or every later flag
 * reads the wrong byte. toString lists all ten values.
 */
package app.scale.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class IndicateConfig implements Parcelable {

    /**
     * Every flag starts true, so a default-constructed config enables everything and callers
     * switch single items off.
     */
    public boolean showUserName = true;
    public boolean showBmi = true;
    public boolean showBone = true;
    public boolean showFat = true;
    public boolean showMuscle = true;
    public boolean showWater = true;
    public boolean showHeartRate = true;
    public boolean showWeather = true;
    public boolean weightExtend = true;//体重增益
    public boolean showVoice = true;//语音播报

    public boolean getShowBmi() {
        return showBmi;
    }

    public boolean getShowBone() {
        return showBone;
    }

    public boolean getShowFat() {
        return showFat;
    }

    public boolean getShowHeartRate() {
        return showHeartRate;
    }

    public boolean getShowMuscle() {
        return showMuscle;
    }

    public boolean getShowUserName() {
        return showUserName;
    }

    public boolean getShowWater() {
        return showWater;
    }

    public boolean getShowWeather() {
        return showWeather;
    }

    public boolean getShowVoice(){ return showVoice; }

    public boolean getWeightExtend() {
        return weightExtend;
    }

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

    public void setShowWeather(boolean showWeather) {
        this.showWeather = showWeather;
    }

    public void setShowVoice(boolean showVoice){
        this.showVoice = showVoice;
    }

    public void setWeightExtend(boolean weightExtend) {
        this.weightExtend = weightExtend;
    }

    /**
     * Leaves every field at its true default.
     */
    public IndicateConfig() {
    }

    /**
     * Reads ten bytes in writeToParcel's order: user name, BMI, bone, fat, muscle, water, heart
     * rate, weather, weightExtend, voice; any nonzero byte becomes true.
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

    /**
     * The Android Parcel framework uses this static CREATOR to rebuild instances and arrays;
     * rebuilding delegates to the Parcel constructor.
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

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written into the Parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each boolean is written as byte 1 or 0; for example showBmi false makes the second byte
        // 0, which the Parcel constructor turns back into false.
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

    @Override
    public String toString() {
        return "IndicateConfig{" +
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
}
