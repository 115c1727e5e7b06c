/*
 * Holds one scale user's profile, converts it to and from the UserInfo bean sent to the scale, and
 * passes it between components as a Parcelable. init and setUserInfo both clamp height to 40..240
 * and move the birthday into the 3..80 age range before storing. toBleUser applies the same clamps
 * again on the way out and adds a numeric gender and the derived athlete flag. fromBleConfig and
 * toBleConfig copy the IndicateConfig display flags field by field in each direction.
 * writeToParcel and the Parcel constructor share one fixed field order.
 */
package app.scale.receiver;

import android.os.Parcel;
import android.os.Parcelable;

import app.scale.bean.UserInfo;
import app.constant.BodyGoal;
import app.constant.BodyShape;
import common.log.Logger;
import app.util.AlgorithmMatcher;
import app.util.FileConstants;

import java.util.Date;

/**
 * clone is a shallow Object.clone copy, so birthDay and indicateConfig stay shared between the
 * copy and the original.
 */
public class ScaleUser implements Parcelable, Cloneable {
    public String userId;
    public int height;
    public String gender;//male female
    public Date birthDay;
    public int athleteType;//1是高运动员模式，0是非高运动员
    public BodyShape userShape = BodyShape.SHAPE_NONE;
    public BodyGoal userGoal = BodyGoal.GOAL_NONE;
    public double clothesWeight;
    public int index;
    /**
     * Zero means unset: getSecret replaces it with 1000 and stores that value.
     */
    public int secret;
    public IndicateConfig indicateConfig;
    public boolean measureFat;
    /**
     * measureFat and indicateDis only travel through the parcel and toString; the conversions to
     * and from UserInfo do not carry them.
     */
    public boolean indicateDis;
    /**
     * Counts as enabled only when it is positive and FileConstants.selfhoodMode is 1; see
     * isSelfhoodEnabled.
     */
    public int selfhood;

    public ScaleUser() {
    }

    public boolean isSelfhoodEnabled() {
        // Any exception while reading the global mode is swallowed and reported as disabled.
        try {
            if(FileConstants.selfhoodMode == 1 && selfhood > 0)
            {
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    public void setSelfhood(int selfhood) {
        this.selfhood = selfhood;
    }

    /**
     * Reads every value from org, not from this instance. Returns null when org is null or when
     * its gender is neither "male" nor "female", so callers must check the result.
     */
    public UserInfo toBleUser(ScaleUser org) {
        if (org == null) {
            Logger.warn("QNUser", "getBleUser--传递的用户为null");
            return null;
        }
        UserInfo userInfo = new UserInfo();

        int genderInt = -1;
        // "male" maps to 1 and "female" to 0; any other text leaves -1 and aborts the conversion.
        if (org.getGender().equals("male")) {
            genderInt = 1;
        } else if (org.getGender().equals("female")) {
            genderInt = 0;
        }
        if (genderInt == -1) {
            Logger.error("QNUser", "设置的性别异常");
            return null;
        }
        int userHeight = org.getHeight();
        // Out-of-range heights are pinned to the nearest bound, so 250 becomes 240 and 30 becomes
        // 40.
        if (userHeight < 40) userHeight = 40;
        else if (userHeight > 240) userHeight = 240;

        Date birthDay = org.getBirthDay();
        int birthAge = app.util.DateUtil.getAge(birthDay);
        // Only the birthday is sent, so the clamp works by replacing it: a one-year-old is sent
        // with the birthday of a three-year-old, and a 90-year-old with that of an 80-year-old.
        if (birthAge < 3) {//小于3岁,按3岁处理
            birthAge = 3;
            birthDay = app.util.DateUtil.getBirthdayForAge(3);
        }
        if (birthAge > 80) {//大于80岁,按80岁处理
            birthDay = app.util.DateUtil.getBirthdayForAge(80);
        }

        userInfo.setBirthday(birthDay);
        userInfo.setGender(genderInt);
        userInfo.setHeight(userHeight);
        userInfo.setUserId(org.getUserId());
        userInfo.setClothesWeight(org.getClothesWeight());
        userInfo.setUserIndex(org.getIndex());
        userInfo.setSecret(org.getSecret());
        userInfo.setIndicateConfig(toBleConfig(org.indicateConfig));
        // The athlete test uses the original, unclamped birthday. The user must be 18 or older,
        // and then either the shape and goal pair matches an athlete profile or athleteType is
        // already 1. For example, athleteType 1 at age 15 still sends 0.
        if (app.util.DateUtil.getAge(org.getBirthDay()) > 17 && (AlgorithmMatcher.matchesAthlete(org.getUserShape(), org.getUserGoal()) || org.getAthleteType() == 1)) {
            userInfo.setAthleteType(1);
        } else {
            userInfo.setAthleteType(0);
        }

        return userInfo;
    }

    /**
     * Copies the ten display flags from the bean type into this package's IndicateConfig. A null
     * input gives null, so a missing config stays missing. A new flag has to be added here and in
     * toBleConfig.
     */
    public final IndicateConfig fromBleConfig(app.scale.bean.IndicateConfig bleIndicateConfig) {
        IndicateConfig config = null;
        if (bleIndicateConfig != null) {
            config = new IndicateConfig();
            config.setShowUserName(bleIndicateConfig.getShowUserName());
            config.setShowBmi(bleIndicateConfig.getShowBmi());
            config.setShowBone(bleIndicateConfig.getShowBone());
            config.setShowFat(bleIndicateConfig.getShowFat());
            config.setShowMuscle(bleIndicateConfig.getShowMuscle());
            config.setShowWater(bleIndicateConfig.getShowWater());
            config.setShowHeartRate(bleIndicateConfig.getShowHeartRate());
            config.setShowWeather(bleIndicateConfig.getShowWeather());
            config.setWeightExtend(bleIndicateConfig.getWeightExtend());
            config.setShowVoice(bleIndicateConfig.getShowVoice());
        }
        return config;
    }

    /**
     * Mirrors fromBleConfig in the other direction, with the same null handling.
     */
    public final app.scale.bean.IndicateConfig toBleConfig(IndicateConfig indicateConfig) {
        app.scale.bean.IndicateConfig config = null;
        if (indicateConfig != null) {
            config = new app.scale.bean.IndicateConfig();
            config.setShowUserName(indicateConfig.isShowUserName());
            config.setShowBmi(indicateConfig.isShowBmi());
            config.setShowBone(indicateConfig.isShowBone());
            config.setShowFat(indicateConfig.isShowFat());
            config.setShowMuscle(indicateConfig.isShowMuscle());
            config.setShowWater(indicateConfig.isShowWater());
            config.setShowHeartRate(indicateConfig.isShowHeartRate());
            config.setShowWeather(indicateConfig.isShowWeather());
            config.setWeightExtend(indicateConfig.isWeightExtend());
            config.setShowVoice(indicateConfig.isShowVoice());
        }
        return config;
    }

    @Override
    public ScaleUser clone() {
        // If super.clone throws, the caller receives this same instance instead of a copy.
        ScaleUser clone = this;
        try {
            clone = (ScaleUser) super.clone();
        } catch (Exception e) {
        }
        return clone;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Any gender value other than 1 becomes "female". Shape and goal are reset to their NONE
     * values because UserInfo carries neither, and init then reapplies the height and age clamps.
     */
    public ScaleUser setUserInfo(UserInfo user) {
        String gender;
        if (user.getGender() == 1) {
            gender = "male";
        } else {
            gender = "female";
        }
        init(user.getUserId(), user.getHeight(), gender, user.getBirthday(), user.getAthleteType(), BodyShape.SHAPE_NONE, BodyGoal.GOAL_NONE, user.getClothesWeight(),
                user.getUserIndex(), user.getSecret(), fromBleConfig(user.getIndicateConfig()));
        return this;
    }


    /**
     * Overwrites every profile field except measureFat, indicateDis and selfhood, which keep their
     * current values.
     */
    public ScaleUser init(String userId, int height,//cm
                       String gender, Date birthDay, int athleteType, BodyShape userShape, BodyGoal userGoal, double clothesWeight,
                       int index, int secret, IndicateConfig indicateConfig) {
        if (height < 40) height = 40;
        else if (height > 240) height = 240;

        int birthAge = app.util.DateUtil.getAge(birthDay);
        // This is the same clamp as in toBleUser, so a birthday that gives age 85 is stored as the
        // birthday for age 80.
        if (birthAge < 3) {//小于3岁,按3岁处理
            birthAge = 3;
            birthDay = app.util.DateUtil.getBirthdayForAge(3);
        }
        if (birthAge > 80) {//大于80岁,按80岁处理
            birthDay = app.util.DateUtil.getBirthdayForAge(80);
        }

        this.userId = userId;
        this.height = height;
        this.gender = gender;
        this.birthDay = birthDay;
        this.athleteType = athleteType;
        this.userShape = userShape;
        this.userGoal = userGoal;
        this.clothesWeight = clothesWeight;
        this.index = index;
        this.secret = secret;
        this.indicateConfig = indicateConfig;
        return this;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getAthleteType() {
        return athleteType;
    }

    public Date getBirthDay() {
        return birthDay;
    }

    public double getClothesWeight() {
        return clothesWeight;
    }

    public String getGender() {
        return gender;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public String toString() {
        return "QNUser{" +
                "userId='" + userId + '\'' +
                ", height=" + height +
                ", gender='" + gender + '\'' +
                ", birthDay=" + birthDay +
                ", athleteType=" + athleteType +
                ", userShape=" + userShape +
                ", userGoal=" + userGoal +
                ", clothesWeight=" + clothesWeight +
                ", index=" + index +
                ", secret=" + secret +
                ", indicateConfig=" + indicateConfig +
                ", measureFat=" + measureFat +
                ", indicateDis=" + indicateDis +
                ", selfhood=" + selfhood +
                '}';
    }

    public int getIndex() {
        return index;
    }

    public int getSecret() {
        // The default of 1000 is written back into the field, so after the first call the object
        // no longer holds 0.
        if (secret == 0) {
            secret = 1000;
        }
        return secret;
    }

    public int getSelfhood() {
        return selfhood;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.userId);
        dest.writeInt(this.height);
        dest.writeString(this.gender);
        // -1 marks a null birthday, and the Parcel constructor turns it back into null.
        dest.writeLong(this.birthDay != null ? this.birthDay.getTime() : -1);
        dest.writeInt(this.athleteType);
        // Enums are stored by ordinal, with -1 for null, so reordering the BodyShape or BodyGoal
        // constants changes what a written parcel decodes to.
        dest.writeInt(this.userShape == null ? -1 : this.userShape.ordinal());
        dest.writeInt(this.userGoal == null ? -1 : this.userGoal.ordinal());
        dest.writeDouble(this.clothesWeight);
        dest.writeInt(this.index);
        dest.writeInt(this.secret);
        dest.writeByte(this.measureFat ? (byte) 1 : (byte) 0);
        dest.writeByte(this.indicateDis ? (byte) 1 : (byte) 0);
        dest.writeParcelable(this.indicateConfig, flags);
        dest.writeInt(this.selfhood);
    }


    /**
     * Reads in exactly the order writeToParcel writes; a field added to one side has to be added
     * at the same position on the other.
     */
    public ScaleUser(Parcel in) {
        this.userId = in.readString();
        this.height = in.readInt();
        this.gender = in.readString();
        long tmpBirthDay = in.readLong();
        this.birthDay = tmpBirthDay == -1 ? null : new Date(tmpBirthDay);
        this.athleteType = in.readInt();
        int tmpUserShape = in.readInt();
        this.userShape = tmpUserShape == -1 ? null : BodyShape.values()[tmpUserShape];
        int tmpUserGoal = in.readInt();
        this.userGoal = tmpUserGoal == -1 ? null : BodyGoal.values()[tmpUserGoal];
        this.clothesWeight = in.readDouble();
        this.index = in.readInt();
        this.secret = in.readInt();
        this.measureFat = in.readByte() != 0;
        this.indicateDis = in.readByte() != 0;
        // IndicateConfig's class loader is passed so the nested Parcelable can be recreated.
        this.indicateConfig = in.readParcelable(IndicateConfig.class.getClassLoader());
        this.selfhood = in.readInt();
    }

    public static final Creator<ScaleUser> CREATOR = new Creator<ScaleUser>() {
        @Override
        public ScaleUser createFromParcel(Parcel source) {
            return new ScaleUser(source);
        }

        @Override
        public ScaleUser[] newArray(int size) {
            return new ScaleUser[size];
        }
    };

    public BodyGoal getUserGoal() {
        return userGoal;
    }

    public String getUserId() {
        return userId;
    }

    public BodyShape getUserShape() {
        return userShape;
    }
}
