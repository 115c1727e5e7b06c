/*
 * Holds one slot's index and the scale's raw result code, passing both ints through a Parcel in
 * the same order each way. The code stays an int rather than a boolean, so callers compare it with
 * 1 themselves and can see any other code the scale sent.
 */
package sdk.scale.device.wsp.model.result;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The scale's answer for one user slot: the slot index and the result code the scale sent
 * (1 means success).
 */
public class UserAccessResult implements Parcelable {
    public int userIndex;
    /**
     * Kept as the scale sent it: 1 is success, and any other value passes through unchanged.
     */
    public int result;

    public UserAccessResult() {
    }

    /**
     * Reads userIndex then result, the order writeToParcel uses; swapping them would report the
     * code as the slot.
     */
    public UserAccessResult(Parcel in) {
        userIndex = in.readInt();
        result = in.readInt();
    }

    public static final Creator<UserAccessResult> CREATOR = new Creator<UserAccessResult>() {
        @Override
        public UserAccessResult createFromParcel(Parcel in) {
            return new UserAccessResult(in);
        }

        @Override
        public UserAccessResult[] newArray(int size) {
            return new UserAccessResult[size];
        }
    };

    public int getUserIndex() {
        return userIndex;
    }

    public void setUserIndex(int userIndex) {
        this.userIndex = userIndex;
    }

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(userIndex);
        dest.writeInt(result);
    }

    @Override
    public String toString() {
        // Shows the raw code, so a failure appears as its number rather than as false.
        return "UserAccessResult{userIndex=" + userIndex + ", result=" + result + "}";
    }
}
