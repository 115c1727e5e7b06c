/*
 * Carries a registration outcome, the slot index and a text user id through a Parcel. Both sides
 * use the order byte, int, string. Unlike the int user id in UserDeleteItem, this id is a String.
 */
package sdk.scale.device.wsp.model.result;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The scale's answer to a user registration: whether it succeeded, the slot index it gave the user
 * and the user's id.
 */
public class RegisterUserResult implements Parcelable {
    public boolean success;
    public int index;
    public String userId;

    public RegisterUserResult() {
    }

    public RegisterUserResult(Parcel in) {
        // The success flag comes first as one byte, where any nonzero value means true.
        success = in.readByte() != 0;
        index = in.readInt();
        // Parcel.readString returns null when a null was written, so userId may come back null.
        userId = in.readString();
    }

    public static final Creator<RegisterUserResult> CREATOR = new Creator<RegisterUserResult>() {
        @Override
        public RegisterUserResult createFromParcel(Parcel in) {
            return new RegisterUserResult(in);
        }

        @Override
        public RegisterUserResult[] newArray(int size) {
            return new RegisterUserResult[size];
        }
    };

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order success, index, userId here must match the reads in the Parcel constructor.
        dest.writeByte((byte) (success ? 1 : 0));
        dest.writeInt(index);
        // writeString accepts null, so a result with no id still writes and reads back.
        dest.writeString(userId);
    }

    @Override
    public String toString() {
        return "RegisterUserResult{success=" + success + ", index=" + index + ", userId=" + userId + "}";
    }
}
