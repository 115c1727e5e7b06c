/*
 * Copies the app's UserInfo field by field into a UserInfoModify, and validates coordinate strings
 * by parsing them as degrees. Both methods are static and keep no state.
 */
package sdk.scale.device.wsp.util;

import app.scale.bean.UserInfo;
import sdk.scale.device.wsp.model.request.UserInfoModify;

/**
 * Turns the connection's user into the data a WSP scale stores for it, and checks the
 * coordinates sent with the location command.
 */
public class UserPacketEncoder {

    /**
     * user must not be null; every value is read through its getter and set through the matching
     * setter.
     */
    public static UserInfoModify encode(UserInfo user) {
        UserInfoModify modify = new UserInfoModify();
        modify.setUserIndex(user.getUserIndex());
        modify.setSecret(user.getSecret());
        modify.setGender(user.getGender());
        modify.setHeight(user.getHeight());
        modify.setBirthday(user.getBirthday());
        modify.setAge(user.getAge());
        modify.setAthleteType(user.getAthleteType());
        return modify;
    }

    /**
     * A coordinate is a decimal number of degrees between -180 and 180, such as "22.543096".
     */
    public static boolean isValidCoordinate(String value) {
        try {
            // parseDouble trims surrounding spaces and accepts forms like "1e2"; a null value
            // throws NullPointerException rather than returning false.
            double degrees = Double.parseDouble(value);
            // Both ends are inclusive: "180" passes, "180.0001" fails, and "NaN" fails because
            // every comparison with NaN is false.
            return degrees >= -180 && degrees <= 180;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
