/*
 * Wraps the raw int result code from a user delete and passes it through a Parcel as one int.
 * Unlike DeleteUserResult, which keeps only a boolean, it keeps the scale's code, so values other
 * than 0 and 1 survive the trip.
 */
package sdk.scale.device.wsp.model.result;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A WSP scale's answer to a user delete: the result code it sent (1 means success).
 */
public class UserDeleteResult implements Parcelable {
    /**
     * 1 means success; callers must test for that value, since 0 and every other code count as not
     * succeeded.
     */
    public int result;

    public UserDeleteResult() {
    }

    public UserDeleteResult(Parcel in) {
        // The only field, so the Parcel holds just this one int.
        result = in.readInt();
    }

    public static final Creator<UserDeleteResult> CREATOR = new Creator<UserDeleteResult>() {
        @Override
        public UserDeleteResult createFromParcel(Parcel in) {
            return new UserDeleteResult(in);
        }

        @Override
        public UserDeleteResult[] newArray(int size) {
            return new UserDeleteResult[size];
        }
    };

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
        dest.writeInt(result);
    }

    @Override
    public String toString() {
        return "UserDeleteResult{result=" + result + "}";
    }
}
