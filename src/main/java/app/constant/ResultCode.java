/*
 * Fixed code-and-message pairs returned by SDK calls. Callers compare against OK, or read getCode
 * and getMsg.
 */
package app.constant;

/**
 * Result of an SDK call: a numeric code and a readable message. OK (code 0) means success; every
 * other constant names the check that failed.
 */
public enum ResultCode {
    /**
     * Codes 1 to 13 cover setup, Bluetooth, listeners and connection, and 20 to 26 cover checks on
     * the user profile, so no constant uses 14 to 19.
     */
    OK(0, "success"),
    ERROR_NOT_INIT_SDK(1, "SDK not initialised"),
    ERROR_INVALIDATE_APP_ID(2, "invalid appId"),
    ERROR_PACKAGE_NAME(3, "package name not allowed"),
    ERROR_INIT_FILE(4, "init file could not be parsed"),
    ERROR_FIRST_DATA_FILE_URI(5, "init file path is wrong or the file is empty"),
    ERROR_ILLEGAL_ARGUMENT(6, "illegal argument"),
    ERROR_BLUETOOTH_UNSUPPORTED(7, "Bluetooth LE not supported"),
    ERROR_BLUETOOTH_CLOSED(8, "Bluetooth is off"),
    ERROR_LOCATION_PERMISSION(9, "location permission missing"),
    ERROR_MISS_DISCOVERY_LISTENER(10, "no discovery listener set"),
    ERROR_MISS_DATA_LISTENER(11, "no data listener set"),
    ERROR_DEVICE_TYPE(12, "device type not supported by this call"),
    ERROR_BLE_CONNECT_OVERTIME(13, "connection timed out"),
    ERROR_USER_ID_EMPTY(20, "userId is empty"),
    ERROR_USER_GENDER(21, "gender must be male or female"),
    ERROR_USER_BIRTHDAY(22, "birthday is missing or in the future"),
    ERROR_USER_ATHLETE_TYPE(23, "athlete type must be 0 or 1"),
    ERROR_USER_SHAPE_GOAL_TYPE(24, "no algorithm for this body shape and goal"),
    ERROR_USER_INDEX(25, "user index must be 1 to 8"),
    ERROR_USER_SECRET(26, "user secret must be 1 to 9999");

    private final int code;
    private final String msg;

    ResultCode(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    /**
     * From ERROR_USER_ID_EMPTY on, the code differs from the ordinal: that constant has ordinal 14
     * but code 20.
     */
    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
