/*
 * Packs a scale user's slot, secret and body data into a Parcel and back. Six ints and one long
 * travel in a fixed order that writeToParcel and the Parcel constructor share. The birthday is the
 * one nullable field: it travels as milliseconds, with -1 standing for no date, so both sides must
 * keep that marker.
 */
package sdk.scale.device.wsp.model.request;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * A user's data as a WSP scale stores it: the slot index and secret that give access to it, and
 * gender (1 male, 0 female), height in cm, age, birthday and athlete type.
 */
public class UserInfoModify implements Parcelable {
    /**
     * Fields are public and are also reachable through the setters; both paths write the same
     * storage.
     */
    public int userIndex;
    public int secret;
    public int gender;
    public int height;
    public int age;
    public Date birthday;
    public int athleteType;

    public UserInfoModify() {
    }

    /**
     * Reads userIndex, secret, gender, height, age, the birthday long, then athleteType; one extra
     * or missing read would shift every later field.
     */
    public UserInfoModify(Parcel in) {
        userIndex = in.readInt();
        secret = in.readInt();
        gender = in.readInt();
        height = in.readInt();
        age = in.readInt();
        // The birthday is read as a long even when absent, because the writer always puts one
        // there.
        long time = in.readLong();
        // -1 means no birthday and gives null; any other value becomes a Date, so 0 becomes the
        // start of 1970 and is still a real date.
        birthday = time == -1 ? null : new Date(time);
        athleteType = in.readInt();
    }

    public static final Creator<UserInfoModify> CREATOR = new Creator<UserInfoModify>() {
        @Override
        public UserInfoModify createFromParcel(Parcel in) {
            return new UserInfoModify(in);
        }

        @Override
        public UserInfoModify[] newArray(int size) {
            return new UserInfoModify[size];
        }
    };

    public int getUserIndex() {
        return userIndex;
    }

    public void setUserIndex(int userIndex) {
        this.userIndex = userIndex;
    }

    public int getSecret() {
        return secret;
    }

    public void setSecret(int secret) {
        this.secret = secret;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public Date getBirthday() {
        return birthday;
    }

    public void setBirthday(Date birthday) {
        this.birthday = birthday;
    }

    public int getAthleteType() {
        return athleteType;
    }

    public void setAthleteType(int athleteType) {
        this.athleteType = athleteType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(userIndex);
        dest.writeInt(secret);
        dest.writeInt(gender);
        dest.writeInt(height);
        dest.writeInt(age);
        // A null birthday is written as -1 so the reader above can restore null; a set birthday
        // writes its milliseconds.
        dest.writeLong(birthday == null ? -1 : birthday.getTime());
        dest.writeInt(athleteType);
    }

    @Override
    public String toString() {
        // String concatenation prints a missing birthday as "null" and a set one through
        // Date.toString.
        return "UserInfoModify{userIndex=" + userIndex + ", secret=" + secret + ", gender=" + gender
                + ", height=" + height + ", age=" + age + ", birthday=" + birthday
                + ", athleteType=" + athleteType + "}";
    }
}
