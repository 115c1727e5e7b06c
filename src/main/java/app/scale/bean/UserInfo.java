/*
 * Carries a user's profile to the scale and across Android process boundaries. The Parcel
 * constructor and writeToParcel must keep exactly the same field order, because a Parcel holds no
 * field names. Adding, removing or moving a field on one side only shifts every later read.
 * CREATOR is what the platform calls to rebuild instances, clone gives a shallow copy, and getAge
 * derives the age from birthday through DateUtil.
 */
package app.scale.bean;

import android.os.Parcel;
import android.os.Parcelable;

import app.util.DateUtil;

import java.util.Date;

/**
 * 描述：秤端使用的用户信息（性别 1 男 0 女，身高 cm，生日，秤上的用户编号与密钥等）
 */
public class UserInfo implements Parcelable, Cloneable {

    public String userId;
    /**
     * 用户在秤上的编号，-1 表示还没有编号（需要注册）
     */
    public int userIndex;
    /**
     * 用户访问秤时使用的密钥，-1 表示没有
     */
    public int secret;
    /**
     * 1 男，0 女
     */
    public int gender;
    /**
     * Whole centimetres, held as an int.
     */
    public int height;
    /**
     * May be null; it crosses the Parcel as -1.
     */
    public Date birthday;
    /**
     * 1 运动员模式，0 普通模式
     */
    public int athleteType;
    public double clothesWeight;
    public int algorithm;
    /**
     * areaType, registered, goalWeight and initialWeight have setters but no getters, so readers
     * use the public fields.
     */
    public int areaType;
    public boolean visitor;
    public boolean changeUser;
    public boolean registered;
    public IndicateConfig indicateConfig;
    public CustomConfig customConfig;
    public String userName;
    public int weightSetting;
    public boolean stableWeightEnabled;
    public double goalWeight;
    public double initialWeight;

    public UserInfo() {
    }

    /**
     * Reads in the order writeToParcel writes; -1 marks a null birthday.
     */
    public UserInfo(Parcel in) {
        // Each read must match the write at the same position in writeToParcel. For example,
        // userIndex is the first int after the userId string on both sides.
        userId = in.readString();
        userIndex = in.readInt();
        secret = in.readInt();
        gender = in.readInt();
        height = in.readInt();
        long tmpBirthday = in.readLong();
        // Any value other than -1, including 0 (the epoch), rebuilds a Date.
        birthday = tmpBirthday == -1 ? null : new Date(tmpBirthday);
        athleteType = in.readInt();
        clothesWeight = in.readDouble();
        algorithm = in.readInt();
        areaType = in.readInt();
        // Booleans travel as one byte: 0 reads back as false and any other value as true.
        visitor = in.readByte() != 0;
        changeUser = in.readByte() != 0;
        registered = in.readByte() != 0;
        // Uses each config class's own class loader so that its CREATOR can be found. A null
        // written on the other side reads back as null.
        indicateConfig = in.readParcelable(IndicateConfig.class.getClassLoader());
        customConfig = in.readParcelable(CustomConfig.class.getClassLoader());
        userName = in.readString();
        weightSetting = in.readInt();
        stableWeightEnabled = in.readByte() != 0;
        goalWeight = in.readDouble();
        initialWeight = in.readDouble();
    }

    /**
     * Required by the Parcelable contract. The platform calls createFromParcel to rebuild one
     * instance and newArray to build typed arrays.
     */
    public static final Creator<UserInfo> CREATOR = new Creator<UserInfo>() {
        @Override
        public UserInfo createFromParcel(Parcel in) {
            return new UserInfo(in);
        }

        @Override
        public UserInfo[] newArray(int size) {
            return new UserInfo[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userId);
        dest.writeInt(userIndex);
        dest.writeInt(secret);
        dest.writeInt(gender);
        dest.writeInt(height);
        // getTime for a real date and -1 for null, matching the check in the constructor.
        dest.writeLong(birthday != null ? birthday.getTime() : -1);
        dest.writeInt(athleteType);
        dest.writeDouble(clothesWeight);
        dest.writeInt(algorithm);
        dest.writeInt(areaType);
        // The three flags are written as bytes 1 or 0, in the order the constructor reads them.
        dest.writeByte((byte) (visitor ? 1 : 0));
        dest.writeByte((byte) (changeUser ? 1 : 0));
        dest.writeByte((byte) (registered ? 1 : 0));
        // Passes the flags on so the nested parcelables are written with the same flags.
        dest.writeParcelable(indicateConfig, flags);
        dest.writeParcelable(customConfig, flags);
        dest.writeString(userName);
        dest.writeInt(weightSetting);
        dest.writeByte((byte) (stableWeightEnabled ? 1 : 0));
        dest.writeDouble(goalWeight);
        dest.writeDouble(initialWeight);
    }

    /**
     * Shallow copy: birthday and the two configs are shared with the original.
     */
    @Override
    public UserInfo clone() {
        try {
            // Object.clone copies each field value. Primitives become independent, but the Date
            // and both config objects are shared, so replace those on a clone rather than mutating
            // them.
            return (UserInfo) super.clone();
        } catch (CloneNotSupportedException e) {
            // Not reached while the class implements Cloneable; returning this keeps a checked
            // exception out of the signature.
            return this;
        }
    }

    /**
     * Age in whole years on today's date, from the birthday.
     */
    public int getAge() {
        // Passes the stored birthday, which may be null, straight to DateUtil.
        return DateUtil.getAge(birthday);
    }

    //======== Getter ========

    public String getUserId() {
        return userId;
    }

    public int getUserIndex() {
        return userIndex;
    }

    public int getSecret() {
        return secret;
    }

    public int getGender() {
        return gender;
    }

    public int getHeight() {
        return height;
    }

    public Date getBirthday() {
        return birthday;
    }

    public int getAthleteType() {
        return athleteType;
    }

    public double getClothesWeight() {
        return clothesWeight;
    }

    public int getAlgorithm() {
        return algorithm;
    }

    public boolean isVisitor() {
        return visitor;
    }

    public boolean isChangeUser() {
        return changeUser;
    }

    public IndicateConfig getIndicateConfig() {
        return indicateConfig;
    }

    public CustomConfig getCustomConfig() {
        return customConfig;
    }

    public String getUserName() {
        return userName;
    }

    public int getWeightSetting() {
        return weightSetting;
    }

    public boolean isStableWeightEnabled() {
        return stableWeightEnabled;
    }

    //======== Setter ========

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUserIndex(int userIndex) {
        this.userIndex = userIndex;
    }

    public void setSecret(int secret) {
        this.secret = secret;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setBirthday(Date birthday) {
        this.birthday = birthday;
    }

    public void setAthleteType(int athleteType) {
        this.athleteType = athleteType;
    }

    public void setClothesWeight(double clothesWeight) {
        this.clothesWeight = clothesWeight;
    }

    public void setAlgorithm(int algorithm) {
        this.algorithm = algorithm;
    }

    public void setAreaType(int areaType) {
        this.areaType = areaType;
    }

    public void setVisitor(boolean visitor) {
        this.visitor = visitor;
    }

    public void setChangeUser(boolean changeUser) {
        this.changeUser = changeUser;
    }

    public void setRegistered(boolean registered) {
        this.registered = registered;
    }

    public void setIndicateConfig(IndicateConfig indicateConfig) {
        this.indicateConfig = indicateConfig;
    }

    public void setCustomConfig(CustomConfig customConfig) {
        this.customConfig = customConfig;
    }

    public void setGoalWeight(double goalWeight) {
        this.goalWeight = goalWeight;
    }

    public void setInitialWeight(double initialWeight) {
        this.initialWeight = initialWeight;
    }

    @Override
    public String toString() {
        // Leaves out registered, userName, weightSetting, stableWeightEnabled, goalWeight and
        // initialWeight.
        return "UserInfo{" +
                "userId='" + userId + '\'' +
                ", userIndex=" + userIndex +
                ", secret=" + secret +
                ", gender=" + gender +
                ", height=" + height +
                ", birthday=" + birthday +
                ", athleteType=" + athleteType +
                ", clothesWeight=" + clothesWeight +
                ", algorithm=" + algorithm +
                ", areaType=" + areaType +
                ", visitor=" + visitor +
                ", changeUser=" + changeUser +
                ", indicateConfig=" + indicateConfig +
                ", customConfig=" + customConfig +
                '}';
    }
}
