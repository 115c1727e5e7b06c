/*
 * Holds one scale user slot as three ints and moves it through a Parcel. The Parcel constructor
 * reads index, userId and userType in exactly the order writeToParcel writes them. Changing one
 * order without the other shifts every field, so a written index would come back as the user id.
 */
package sdk.scale.device.wsp.model.request;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One user slot to delete or to access on a user scale: the slot index, and for an access the
 * user's id and type.
 */
public class UserDeleteItem implements Parcelable {
    /**
     * The slot number on the scale; userId and userType are carried along but matter only when a
     * slot is accessed rather than deleted.
     */
    public int index;
    public int userId;
    public int userType;

    public UserDeleteItem() {
    }

    /**
     * Must read in the order of writeToParcel below: index, userId, userType, all as plain ints
     * with no length or version prefix.
     */
    public UserDeleteItem(Parcel in) {
        index = in.readInt();
        userId = in.readInt();
        userType = in.readInt();
    }

    public static final Creator<UserDeleteItem> CREATOR = new Creator<UserDeleteItem>() {
        @Override
        public UserDeleteItem createFromParcel(Parcel in) {
            return new UserDeleteItem(in);
        }

        @Override
        public UserDeleteItem[] newArray(int size) {
            return new UserDeleteItem[size];
        }
    };

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public int getUserType() {
        return userType;
    }

    public void setUserType(int userType) {
        this.userType = userType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(index);
        dest.writeInt(userId);
        dest.writeInt(userType);
    }

    @Override
    public String toString() {
        // Prints all three ints, so a deleted-slot item shows userId and userType as whatever was
        // set, 0 by default.
        return "UserDeleteItem{index=" + index + ", userId=" + userId + ", userType=" + userType + "}";
    }
}
