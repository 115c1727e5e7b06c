/*
 * Holds one scale measurement and the body-composition figures worked out from it, and passes them
 * between Android components as a Parcelable. A caller first fills the raw fields (weight,
 * resistance50 and, for eight-electrode scales, the ten limb and trunk resistances) through the
 * public fields or setters, then calls init or initHeightScale, which writes bmi, lbm, bodyfat,
 * water, muscleMass, muscle and bmr. The other indicators (subfat, visfat, bone, protein, score,
 * bodyAge, bodyShape, heartIndex) are never computed here; they are only stored and carried.
 * writeToParcel and the Parcel constructor must handle the fields in the same order, because a
 * Parcel stores no field names.
 */
package com.qingniu.scale.model;

import android.os.Parcel;
import android.os.Parcelable;

import app.scale.bean.ScaleMeasuredBean;
import app.scale.bean.UserInfo;

import java.util.Date;

/**
 * 描述：秤端测量得到的一条数据，以及由它算出的身体成分指标
 * <p>
 * Weights are in kg, height in cm, resistances in ohm, percentages in %.
 */
public class BleScaleData implements Parcelable, Cloneable {

    /**
     * Must be above zero before initHeightScale runs, or that method computes nothing; it is also
     * the divisor for every percentage.
     */
    public double weight;
    public Date measureTime;
    public String mac;
    public int method;
    /**
     * Written to the Parcel as one byte, 1 for true and 0 for false.
     */
    public boolean hasMeasured;
    /**
     * The impedance that initHeightScale divides height² by; zero or less means only BMI is
     * computed.
     */
    public int resistance50;
    public int resistance500;
    /**
     * Carried through the Parcel, but no calculation in this class reads it.
     */
    public int trueResistance50;
    public int trueResistance500;
    /**
     * 八电极各肢体电阻：左手、右手、左脚、右脚、躯干，20kHz 与 100kHz
     */
    public double resistanceLH20;
    public double resistanceRH20;
    public double resistanceLF20;
    public double resistanceRF20;
    public double resistanceT20;
    public double resistanceLH100;
    public double resistanceRH100;
    public double resistanceLF100;
    public double resistanceRF100;
    public double resistanceT100;
    /**
     * Kept as text and never parsed in this class.
     */
    public String originResistances;
    public double leftWeight;
    /**
     * initHeightScale takes its height as a parameter and neither reads nor writes this field.
     */
    public double height;
    public int heightMode;
    public int heartRate;
    /**
     * calcHeartIndex returns its result and does not set this field, so a caller has to store the
     * value here.
     */
    public double heartIndex;
    public double bmi;
    public double bodyfat;
    public double subfat;
    public double visfat;
    public double water;
    /**
     * Skeletal muscle as a percentage of weight, while muscleMass holds the same quantity in kg.
     */
    public double muscle;
    public double muscleMass;
    public double bone;
    /**
     * Fat-free mass in kg, rounded to one decimal; the bodyfat and water percentages are computed
     * from the unrounded value.
     */
    public double lbm;
    public double protein;
    public double score;
    /**
     * Rounded to a whole number by initHeightScale.
     */
    public int bmr;
    public int bodyAge;
    public int bodyShape;

    /**
     * Leaves every number at zero and every reference at null, so initHeightScale returns without
     * results until weight and resistance50 are set.
     */
    public BleScaleData() {
    }

    /**
     * 使用用户的身高计算指标
     */
    public void init(int method, UserInfo user) {
        // The user must not be null, because its height is read before any check.
        initHeightScale(method, user, user.getHeight());
    }

    /**
     * 使用给定身高（cm）计算指标。BMI needs only the weight; the other indicators need
     * resistance50 (the 50 kHz impedance) as well and stay unchanged without it.
     * <ul>
     * <li>fat-free mass: Deurenberg et al. 1991, FFM = 0.340 H²/R + 15.34 H(m) + 0.273 W
     * - 0.127 age + 4.56 sex - 12.44 (sex 1 male, 0 female); body fat = (W - FFM) / W</li>
     * <li>water: 73.2% of the fat-free mass (Pace and Rathbun 1945)</li>
     * <li>skeletal muscle mass: Janssen et al. 2000, SMM = 0.401 H²/R + 3.825 sex - 0.071 age
     * + 5.102</li>
     * <li>basal metabolic rate: Katch-McArdle, BMR = 370 + 21.6 FFM</li>
     * </ul>
     */
    public void initHeightScale(int method, UserInfo user, double height) {
        // Recorded even when a guard below returns early, so method is the only field always
        // updated by this call.
        this.method = method;
        // Stops the division by weight at the bodyfat step and keeps a missing height from
        // producing figures; every indicator keeps its previous value.
        if (height <= 0 || weight <= 0) {
            return;
        }
        // Runs before the resistance check, so a scale that sends no impedance still gets a BMI.
        bmi = ScaleMeasuredBean.calcBmi(height, weight);
        // A zero resistance would make h2r infinite in the next steps; returning here leaves bmi
        // as the only new value.
        if (resistance50 <= 0) {
            return;
        }
        // Only gender 1 counts as male; every other value, including unknown ones, takes the
        // female terms.
        int sex = user.getGender() == 1 ? 1 : 0;
        int age = user.getAge();
        // Example: height 170 and resistance50 500 give 170 × 170 / 500 = 57.8.
        double h2r = height * height / resistance50;
        // Example, man aged 30, 170 cm, 60 kg, h2r 57.8: 19.652 + 26.078 + 16.38 − 3.81 + 4.56 −
        // 12.44 = 50.42 kg. The height term divides by 100 because the formula uses metres.
        double ffm = 0.340 * h2r + 15.34 * height / 100 + 0.273 * weight - 0.127 * age + 4.56 * sex - 12.44;
        lbm = round1(ffm);
        // Example: (60 − 50.42) / 60 × 100 = 15.97, stored as 16.0.
        bodyfat = round1((weight - ffm) / weight * 100);
        // Example: 50.42 × 0.732 = 36.91 kg of water, which is 61.5 percent of 60 kg.
        water = round1(ffm * 0.732 / weight * 100);
        // Example: 23.178 + 3.825 − 2.13 + 5.102 = 29.97 kg, stored in muscleMass as 30.0.
        double smm = 0.401 * h2r + 3.825 * sex - 0.071 * age + 5.102;
        muscleMass = round1(smm);
        // Example: 29.97 / 60 × 100 = 49.96, stored as 50.0.
        muscle = round1(smm / weight * 100);
        // Example: 370 + 21.6 × 50.42 = 1459.07, rounded to 1459.
        bmr = (int) Math.round(370 + 21.6 * ffm);
    }

    /**
     * Cardiac index (L/min/m²) by the Fick principle: the oxygen uptake per m² of body surface
     * from LaFarge and Miettinen 1970 (138.1 - 11.49 ln(age) + 0.378 HR for men, 138.1
     * - 17.04 ln(age) + 0.378 HR for women, ml/min/m²) divided by a resting arteriovenous oxygen
     * difference of 50 ml/L. Being per m², the index no longer depends on height and weight.
     */
    public double calcHeartIndex(int height, int age, int gender, double weight, int heartRate) {
        // Example, man aged 30 with heart rate 70: 138.1 − 11.49 × ln 30 (3.401) + 26.46 = 125.48.
        // Age must be above zero, because Math.log returns negative infinity at zero and NaN below
        // it.
        double vo2Index = 138.1 - (gender == 1 ? 11.49 : 17.04) * Math.log(age) + 0.378 * heartRate;
        // Example: 125.48 / 50 = 2.51, returned as 2.5.
        return round1(vo2Index / 50);
    }

    public static double round1(double value) {
        // Scales by ten, rounds half up with Math.round and scales back: 16.66 gives 166.6, then
        // 167, then 16.7. Since Math.round rounds halves upward, −2.25 becomes −2.2.
        return Math.round(value * 10) / 10.0;
    }

    /**
     * 八电极数据：至少有一个肢体电阻
     */
    public boolean isEightData() {
        // True when the ten segment values add up to more than zero, so one non-zero resistance is
        // enough.
        return resistanceLH20 + resistanceRH20 + resistanceLF20 + resistanceRF20 + resistanceT20
                + resistanceLH100 + resistanceRH100 + resistanceLF100 + resistanceRF100 + resistanceT100 > 0;
    }

    /**
     * Shallow copy: measureTime is shared with the original.
     */
    @Override
    public BleScaleData clone() {
        try {
            // Object.clone copies every field, so the primitive values are independent of the
            // original.
            return (BleScaleData) super.clone();
        } catch (CloneNotSupportedException e) {
            return this;
        }
    }

    /**
     * Reads the fields in exactly the order writeToParcel wrote them; adding a field means
     * changing both methods in the same place.
     */
    public BleScaleData(Parcel in) {
        weight = in.readDouble();
        long time = in.readLong();
        // −1 is the marker writeToParcel writes for a null measureTime.
        measureTime = time == -1 ? null : new Date(time);
        mac = in.readString();
        method = in.readInt();
        hasMeasured = in.readByte() != 0;
        resistance50 = in.readInt();
        resistance500 = in.readInt();
        trueResistance50 = in.readInt();
        trueResistance500 = in.readInt();
        // The array holds ten values in the order LH, RH, LF, RF, T at 20 kHz, then the same five
        // at 100 kHz, as built at the writing side.
        double[] segments = in.createDoubleArray();
        resistanceLH20 = segments[0];
        resistanceRH20 = segments[1];
        resistanceLF20 = segments[2];
        resistanceRF20 = segments[3];
        resistanceT20 = segments[4];
        resistanceLH100 = segments[5];
        resistanceRH100 = segments[6];
        resistanceLF100 = segments[7];
        resistanceRF100 = segments[8];
        resistanceT100 = segments[9];
        originResistances = in.readString();
        leftWeight = in.readDouble();
        height = in.readDouble();
        heightMode = in.readInt();
        heartRate = in.readInt();
        heartIndex = in.readDouble();
        bmi = in.readDouble();
        bodyfat = in.readDouble();
        subfat = in.readDouble();
        visfat = in.readDouble();
        water = in.readDouble();
        muscle = in.readDouble();
        muscleMass = in.readDouble();
        bone = in.readDouble();
        lbm = in.readDouble();
        protein = in.readDouble();
        score = in.readDouble();
        bmr = in.readInt();
        bodyAge = in.readInt();
        bodyShape = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(weight);
        // Writes −1 in place of a null Date, which the reading constructor turns back into null.
        dest.writeLong(measureTime != null ? measureTime.getTime() : -1);
        dest.writeString(mac);
        dest.writeInt(method);
        dest.writeByte((byte) (hasMeasured ? 1 : 0));
        dest.writeInt(resistance50);
        dest.writeInt(resistance500);
        dest.writeInt(trueResistance50);
        dest.writeInt(trueResistance500);
        // writeDoubleArray also writes the length, which createDoubleArray reads back; the element
        // order must match the index assignments in the constructor.
        dest.writeDoubleArray(new double[]{resistanceLH20, resistanceRH20, resistanceLF20, resistanceRF20,
                resistanceT20, resistanceLH100, resistanceRH100, resistanceLF100, resistanceRF100, resistanceT100});
        dest.writeString(originResistances);
        dest.writeDouble(leftWeight);
        dest.writeDouble(height);
        dest.writeInt(heightMode);
        dest.writeInt(heartRate);
        dest.writeDouble(heartIndex);
        dest.writeDouble(bmi);
        dest.writeDouble(bodyfat);
        dest.writeDouble(subfat);
        dest.writeDouble(visfat);
        dest.writeDouble(water);
        dest.writeDouble(muscle);
        dest.writeDouble(muscleMass);
        dest.writeDouble(bone);
        dest.writeDouble(lbm);
        dest.writeDouble(protein);
        dest.writeDouble(score);
        dest.writeInt(bmr);
        dest.writeInt(bodyAge);
        dest.writeInt(bodyShape);
    }

    @Override
    public int describeContents() {
        // The Parcel holds no file descriptors, so no flags are reported.
        return 0;
    }

    /**
     * Android finds this field by name when it rebuilds the object, so it must stay public, static
     * and named CREATOR.
     */
    public static final Creator<BleScaleData> CREATOR = new Creator<BleScaleData>() {
        @Override
        public BleScaleData createFromParcel(Parcel in) {
            return new BleScaleData(in);
        }

        @Override
        public BleScaleData[] newArray(int size) {
            return new BleScaleData[size];
        }
    };

    //======== Getter ========

    public double getWeight() {
        return weight;
    }

    public Date getMeasureTime() {
        return measureTime;
    }

    public String getMac() {
        return mac;
    }

    public int getMethod() {
        return method;
    }

    public int getResistance50() {
        return resistance50;
    }

    public int getResistance500() {
        return resistance500;
    }

    public double getResistanceLH20() {
        return resistanceLH20;
    }

    public double getResistanceRH20() {
        return resistanceRH20;
    }

    public double getResistanceLF20() {
        return resistanceLF20;
    }

    public double getResistanceRF20() {
        return resistanceRF20;
    }

    public double getResistanceT20() {
        return resistanceT20;
    }

    public double getResistanceLH100() {
        return resistanceLH100;
    }

    public double getResistanceRH100() {
        return resistanceRH100;
    }

    public double getResistanceLF100() {
        return resistanceLF100;
    }

    public double getResistanceRF100() {
        return resistanceRF100;
    }

    public double getResistanceT100() {
        return resistanceT100;
    }

    public double getLeftWeight() {
        return leftWeight;
    }

    public double getHeight() {
        return height;
    }

    public int getHeightMode() {
        return heightMode;
    }

    public int getHeartRate() {
        return heartRate;
    }

    public double getHeartIndex() {
        return heartIndex;
    }

    public double getBmi() {
        return bmi;
    }

    public double getBodyfat() {
        return bodyfat;
    }

    public double getSubfat() {
        return subfat;
    }

    public double getVisfat() {
        return visfat;
    }

    public double getWater() {
        return water;
    }

    public double getMuscle() {
        return muscle;
    }

    public double getMuscleMass() {
        return muscleMass;
    }

    public double getBone() {
        return bone;
    }

    public double getLbm() {
        return lbm;
    }

    public double getProtein() {
        return protein;
    }

    public double getScore() {
        return score;
    }

    public int getBmr() {
        return bmr;
    }

    public int getBodyAge() {
        return bodyAge;
    }

    public int getBodyShape() {
        return bodyShape;
    }

    //======== Setter ========

    public void setWeight(double weight) {
        // Does not recompute the derived indicators; call initHeightScale again after changing
        // weight.
        this.weight = weight;
    }

    public void setMeasureTime(Date measureTime) {
        this.measureTime = measureTime;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setMethod(int method) {
        this.method = method;
    }

    public void setHasMeasured(boolean hasMeasured) {
        this.hasMeasured = hasMeasured;
    }

    /**
     * Changing the impedance leaves bodyfat and the related figures as they were until
     * initHeightScale runs again.
     */
    public void setResistance50(int resistance50) {
        this.resistance50 = resistance50;
    }

    public void setResistance500(int resistance500) {
        this.resistance500 = resistance500;
    }

    public void setTrueResistance50(int trueResistance50) {
        this.trueResistance50 = trueResistance50;
    }

    public void setTrueResistance500(int trueResistance500) {
        this.trueResistance500 = trueResistance500;
    }

    public void setResistanceLH20(double resistanceLH20) {
        this.resistanceLH20 = resistanceLH20;
    }

    public void setResistanceRH20(double resistanceRH20) {
        this.resistanceRH20 = resistanceRH20;
    }

    public void setResistanceLF20(double resistanceLF20) {
        this.resistanceLF20 = resistanceLF20;
    }

    public void setResistanceRF20(double resistanceRF20) {
        this.resistanceRF20 = resistanceRF20;
    }

    public void setResistanceT20(double resistanceT20) {
        this.resistanceT20 = resistanceT20;
    }

    public void setResistanceLH100(double resistanceLH100) {
        this.resistanceLH100 = resistanceLH100;
    }

    public void setResistanceRH100(double resistanceRH100) {
        this.resistanceRH100 = resistanceRH100;
    }

    public void setResistanceLF100(double resistanceLF100) {
        this.resistanceLF100 = resistanceLF100;
    }

    public void setResistanceRF100(double resistanceRF100) {
        this.resistanceRF100 = resistanceRF100;
    }

    public void setResistanceT100(double resistanceT100) {
        this.resistanceT100 = resistanceT100;
    }

    public void setOriginResistances(String originResistances) {
        this.originResistances = originResistances;
    }

    public void setLeftWeight(double leftWeight) {
        this.leftWeight = leftWeight;
    }

    /**
     * Only stores the value; the indicators use the height passed to initHeightScale.
     */
    public void setHeight(double height) {
        this.height = height;
    }

    public void setHeightMode(int heightMode) {
        this.heightMode = heightMode;
    }

    public void setHeartRate(int heartRate) {
        this.heartRate = heartRate;
    }

    public void setHeartIndex(double heartIndex) {
        this.heartIndex = heartIndex;
    }

    public void setBmi(double bmi) {
        this.bmi = bmi;
    }

    public void setBodyfat(double bodyfat) {
        this.bodyfat = bodyfat;
    }

    public void setSubfat(double subfat) {
        this.subfat = subfat;
    }

    public void setVisfat(double visfat) {
        this.visfat = visfat;
    }

    public void setWater(double water) {
        this.water = water;
    }

    public void setMuscle(double muscle) {
        this.muscle = muscle;
    }

    public void setMuscleMass(double muscleMass) {
        this.muscleMass = muscleMass;
    }

    public void setBone(double bone) {
        this.bone = bone;
    }

    public void setLbm(double lbm) {
        this.lbm = lbm;
    }

    public void setProtein(double protein) {
        this.protein = protein;
    }

    public void setScore(double score) {
        this.score = score;
    }

    public void setBmr(int bmr) {
        this.bmr = bmr;
    }

    public void setBodyAge(int bodyAge) {
        this.bodyAge = bodyAge;
    }

    public void setBodyShape(int bodyShape) {
        this.bodyShape = bodyShape;
    }

    @Override
    public String toString() {
        // Lists only some fields; the segment resistances, subfat, visfat, bone, protein, score,
        // bodyAge and bodyShape are left out.
        return "BleScaleData{" +
                "weight=" + weight +
                ", measureTime=" + measureTime +
                ", mac='" + mac + '\'' +
                ", method=" + method +
                ", resistance50=" + resistance50 +
                ", resistance500=" + resistance500 +
                ", height=" + height +
                ", heightMode=" + heightMode +
                ", heartRate=" + heartRate +
                ", heartIndex=" + heartIndex +
                ", bmi=" + bmi +
                ", bodyfat=" + bodyfat +
                ", water=" + water +
                ", muscleMass=" + muscleMass +
                ", lbm=" + lbm +
                ", bmr=" + bmr +
                '}';
    }
}
