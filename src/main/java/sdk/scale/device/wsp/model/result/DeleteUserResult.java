/*
 * Reports whether a delete succeeded and carries that single flag through a Parcel as one byte,
 * since the code reads and writes a byte rather than a boolean.
 */
package sdk.scale.device.wsp.model.result;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The scale's answer to a request that deletes users: whether it succeeded.
 */
public class DeleteUserResult implements Parcelable {
    public boolean success;

    public DeleteUserResult() {
    }

    public DeleteUserResult(Parcel in) {
        // Any nonzero byte reads as true; writeToParcel only ever writes 0 or 1, so the two sides
        // round-trip.
        success = in.readByte() != 0;
    }

    public static final Creator<DeleteUserResult> CREATOR = new Creator<DeleteUserResult>() {
        @Override
        public DeleteUserResult createFromParcel(Parcel in) {
            return new DeleteUserResult(in);
        }

        @Override
        public DeleteUserResult[] newArray(int size) {
            return new DeleteUserResult[size];
        }
    };

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Encodes the flag as 1 for true and 0 for false, the pair the constructor above decodes.
        dest.writeByte((byte) (success ? 1 : 0));
    }

    @Override
    public String toString() {
        return "DeleteUserResult{success=" + success + "}";
    }
}
