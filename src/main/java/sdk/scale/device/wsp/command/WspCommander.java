/*
 * Turns SDK requests for a WSP scale into GATT writes, reads and notification switches. Each one
 * is wrapped as a FirmwareData holding the target characteristic's UUID and handed to the
 * BleCommandSource queue. Standard characteristics take little-endian byte arrays built here;
 * vendor commands go through sendVendor and CommandBuilder.buildFrame to the vendor write
 * characteristic. The methods only enqueue, so the order of calls is the order of the writes, and
 * composite methods such as modifyUserInfo depend on that order. WspDataProcessor decodes the
 * replies, matching them against the same UUID and command constants.
 */
package sdk.scale.device.wsp.command;

import app.scale.bean.FeatureFlags;
import app.scale.bean.FirmwareData;
import app.scale.bean.IndicateConfig;
import app.scale.bean.ScaleMeasuredBean;
import scale.ble.BleCommandSource;
import scale.ble.protocol.CommandBuilder;
import sdk.scale.device.wsp.model.request.UserDeleteItem;
import sdk.scale.device.wsp.model.request.UserInfoModify;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Builds the commands for a WSP scale and queues each for its characteristic. The queue sends the
 * next command when the scale answers (a notification or indication, a read, a descriptor
 * write), so the scale answers every write.
 * <p>
 * Standard characteristics, as the Bluetooth specifications define them (multi-byte fields
 * little-endian):
 * <ul>
 * <li>Current Time 0x2A2B: Exact Time 256, year (2), month, day, hours, minutes, seconds, day of
 * week (1 Monday .. 7 Sunday), fractions256 (0), adjust reason (1, manual time update).</li>
 * <li>User Control Point 0x2A9F: Register New User 0x01 + consent code (2); Consent 0x02 + user
 * index + consent code (2); Delete User(s) 0x05 + user index. The scale indicates a response
 * (see WspDataProcessor).</li>
 * <li>User Data: Gender 0x2A8C (0 male, 1 female), Height 0x2A8E (cm, 2), Date of Birth 0x2A85
 * (year (2), month, day), Age 0x2A80 (years).</li>
 * <li>Weight Measurement 0x2A9D and Body Composition Measurement 0x2A9C: notifications turned
 * on when a measurement starts; Weight Scale Feature 0x2A9E, Body Composition Feature 0x2A9B and
 * Serial Number String 0x2A25 are read.</li>
 * </ul>
 * The user settings characteristic 0x2AFF takes [user index, athlete type, feature bits (alpha
 * bit 0 .. epsilon bit 4)].
 * <p>
 * Vendor commands are written to 0xFFE2 in the frame layout of
 * {@link CommandBuilder#buildFrame}: [command, total length, param, values..., checksum (sum of
 * the preceding bytes)]. Multi-byte values are big-endian. The scale answers each on 0xFFE1 (see
 * WspDataProcessor), at least with a result frame.
 * <pre>
 * command            param                values
 * 0x30 unit          scale unit code      -
 * 0x31 time zone     UTC offset in 15 min (signed) -
 * 0x32 location      0                    longitude, latitude: degrees x 1000000 (4 each, signed)
 * 0x33 user name     user index           name length (chars), name in UTF-8
 * 0x34 indicators    display type         switch bits (2): user name bit 0, BMI, bone, fat,
 *                                         muscle, water, heart rate, weather, weight extend,
 *                                         voice bit 9
 * 0x35 Wi-Fi scan    1 start, 0 stop      -
 * 0x36 features      0                    - (answered with the feature frame)
 * 0x37 delete users  slot bits (slot n = bit n-1)  -
 * 0x38 user list     0                    - (answered with one user frame per user)
 * 0x39 user refresh  0                    -
 * 0x3A record        user index           weight in 0.01 kg (2)
 * 0x3B custom OTA    firmware version     extra value (4)
 * 0x3C OTA start     firmware version     image size in bytes (4)
 * 0x3D disconnect    0                    -
 * 0x40 Wi-Fi setup   0                    SSID, password, server URL, each as length + UTF-8
 *                                         (built by WspDataProcessor)
 * </pre>
 */
public class WspCommander {
    /**
     * Full 128-bit UUID strings in lowercase, the form UUID.toString returns, because
     * WspDataProcessor compares characteristic UUIDs against them as strings.
     */
    public static final String USER_CONTROL_POINT = "00002a9f-0000-1000-8000-00805f9b34fb";
    public static final String CURRENT_TIME = "00002a2b-0000-1000-8000-00805f9b34fb";
    public static final String GENDER = "00002a8c-0000-1000-8000-00805f9b34fb";
    public static final String HEIGHT = "00002a8e-0000-1000-8000-00805f9b34fb";
    public static final String DATE_OF_BIRTH = "00002a85-0000-1000-8000-00805f9b34fb";
    public static final String AGE = "00002a80-0000-1000-8000-00805f9b34fb";
    public static final String USER_SETTINGS = "00002aff-0000-1000-8000-00805f9b34fb";
    public static final String WEIGHT_MEASUREMENT = "00002a9d-0000-1000-8000-00805f9b34fb";
    public static final String BODY_COMPOSITION_MEASUREMENT = "00002a9c-0000-1000-8000-00805f9b34fb";
    public static final String WEIGHT_FEATURE = "00002a9e-0000-1000-8000-00805f9b34fb";
    public static final String BODY_COMPOSITION_FEATURE = "00002a9b-0000-1000-8000-00805f9b34fb";
    public static final String SERIAL_NUMBER = "00002a25-0000-1000-8000-00805f9b34fb";
    public static final String VENDOR_WRITE = "0000ffe2-0000-1000-8000-00805f9b34fb";

    /**
     * Op codes of the User Control Point; the scale's response repeats the code, and
     * WspDataProcessor switches on it.
     */
    public static final int OP_REGISTER = 0x01;
    public static final int OP_CONSENT = 0x02;
    public static final int OP_DELETE_USER = 0x05;

    /**
     * Vendor command bytes; WspDataProcessor matches the command named in each result frame
     * against these.
     */
    public static final int CMD_UNIT = 0x30;
    public static final int CMD_TIME_ZONE = 0x31;
    public static final int CMD_LOCATION = 0x32;
    public static final int CMD_USER_NAME = 0x33;
    public static final int CMD_INDICATE = 0x34;
    public static final int CMD_WIFI_SCAN = 0x35;
    public static final int CMD_FEATURES = 0x36;
    public static final int CMD_DELETE_USERS = 0x37;
    public static final int CMD_USER_LIST = 0x38;
    public static final int CMD_USER_REFRESH = 0x39;
    public static final int CMD_RECORD = 0x3A;
    public static final int CMD_CUSTOM_OTA = 0x3B;
    public static final int CMD_OTA_START = 0x3C;
    public static final int CMD_DISCONNECT = 0x3D;
    public static final int CMD_WIFI_SETUP = 0x40;

    /**
     * Command queue shared with the connection's owner; every method below only adds to it.
     */
    public BleCommandSource source;

    public WspCommander(BleCommandSource source) {
        this.source = source;
    }

    /**
     * Queues data for the characteristic; reads and notification switches carry an empty array, so
     * the queue still waits for their answer.
     */
    public final void send(String uuid, byte[] data, int code) {
        // The UUID goes in the name field, the bytes in the data field and the code in the version
        // field: vendor commands pass their command byte, control point writes pass their op code,
        // and the rest pass -1.
        FirmwareData command = new FirmwareData();
        command.setName(uuid);
        command.setData(data);
        command.setVersion(code);
        source.enqueueCommand(command);
    }

    public final void sendVendor(int command, int param, int... values) {
        // param and the values are handed to buildFrame as they are, so callers split multi-byte
        // values into bytes themselves, high byte first.
        send(VENDOR_WRITE, CommandBuilder.buildFrame(command, param, values), command);
    }

    public void syncTime(Date time) {
        Calendar c = Calendar.getInstance();
        c.setTime(time);
        int year = c.get(Calendar.YEAR);
        // Calendar counts Sunday as 1; the specification counts Monday as 1 and Sunday as 7.
        int dayOfWeek = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
        // The year is split low byte first and the month made one-based; for the day of week,
        // Sunday (1) gives (1 + 5) % 7 + 1 = 7 and Monday (2) gives 1. Fractions256 is 0 and the
        // adjust reason is 1.
        send(CURRENT_TIME, new byte[]{(byte) year, (byte) (year >> 8), (byte) (c.get(Calendar.MONTH) + 1),
                (byte) c.get(Calendar.DAY_OF_MONTH), (byte) c.get(Calendar.HOUR_OF_DAY),
                (byte) c.get(Calendar.MINUTE), (byte) c.get(Calendar.SECOND), (byte) dayOfWeek, 0, 1}, -1);
    }

    public void syncTimeZone() {
        // getOffset includes daylight saving at the current moment, and integer division truncates
        // toward zero: UTC+8 (28800000 ms) gives 32 and UTC-5:30 gives -22.
        int quarters = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / (15 * 60 * 1000);
        sendVendor(CMD_TIME_ZONE, quarters);
    }

    /**
     * Registers a new user with its secret as consent code; the scale answers with the new index.
     */
    public void registerUser(int secret) {
        // The consent code is written low byte first, and only its low sixteen bits are kept: 1234
        // (0x04D2) gives 0xD2, 0x04.
        send(USER_CONTROL_POINT, new byte[]{OP_REGISTER, (byte) secret, (byte) (secret >> 8)}, OP_REGISTER);
    }

    public void sendUserAccess(int userIndex, int secret) {
        // Under the standard, consent for a user must come before that user's User Data writes,
        // which is why modifyUserInfo queues it first.
        send(USER_CONTROL_POINT, new byte[]{OP_CONSENT, (byte) userIndex, (byte) secret, (byte) (secret >> 8)}, OP_CONSENT);
    }

    public void deleteUsers(List<UserDeleteItem> users) {
        for (UserDeleteItem user : users) {
            // One control point write per user; each gets its own indication and is reported
            // separately through onDeleteResult.
            send(USER_CONTROL_POINT, new byte[]{OP_DELETE_USER, (byte) user.getIndex()}, OP_DELETE_USER);
        }
    }

    /**
     * Consent for the user, then its data written to the User Data characteristics.
     */
    public void modifyUserInfo(UserInfoModify user) {
        sendUserAccess(user.getUserIndex(), user.getSecret());
        // A gender of 1 is written as 0, and any other value as 1.
        send(GENDER, new byte[]{(byte) (user.getGender() == 1 ? 0 : 1)}, -1);
        // Height in cm, low byte first: 175 gives 0xAF, 0x00.
        send(HEIGHT, new byte[]{(byte) user.getHeight(), (byte) (user.getHeight() >> 8)}, -1);
        // Without a birthday the Date of Birth write is skipped.
        if (user.getBirthday() != null) {
            Calendar c = Calendar.getInstance();
            c.setTime(user.getBirthday());
            int year = c.get(Calendar.YEAR);
            send(DATE_OF_BIRTH, new byte[]{(byte) year, (byte) (year >> 8), (byte) (c.get(Calendar.MONTH) + 1),
                    (byte) c.get(Calendar.DAY_OF_MONTH)}, -1);
        }
        // The age goes last because its answer is what WspDataProcessor reports as onSyncComplete;
        // a write queued after it would come after completion is signalled.
        send(AGE, new byte[]{(byte) user.getAge()}, -1);
    }

    public void requestUserList() {
        sendVendor(CMD_USER_LIST, 0);
    }

    /**
     * Deletes the listed slots with one vendor command.
     */
    public void deleteUserSlots(List<UserDeleteItem> users) {
        int slots = 0;
        for (UserDeleteItem user : users) {
            if (user.getIndex() > 0) {
                // Slot n sets bit n-1, and indexes below 1 are skipped: slots 1 and 3 give 0b101 =
                // 5.
                slots |= 1 << (user.getIndex() - 1);
            }
        }
        sendVendor(CMD_DELETE_USERS, slots);
    }

    public void sendUserRefresh() {
        sendVendor(CMD_USER_REFRESH, 0);
    }

    public void readWeightFeature() {
        send(WEIGHT_FEATURE, new byte[0], -1);
    }

    public void readBodyCompositionFeature() {
        send(BODY_COMPOSITION_FEATURE, new byte[0], -1);
    }

    public void updateMeasureRecord(int userIndex, double weight) {
        // Rounded to 0.01 kg: 72.35 kg gives 7235, passed as 7235 >> 8 = 28 and then 7235, high
        // byte first.
        int value = (int) Math.round(weight * 100);
        sendVendor(CMD_RECORD, userIndex, value >> 8, value);
    }

    public void startCustomOta(int version, long other) {
        // Only the low 32 bits of other go out, high byte first.
        sendVendor(CMD_CUSTOM_OTA, version, (int) (other >> 24), (int) (other >> 16), (int) (other >> 8), (int) other);
    }

    public void sendByte(byte command) {
        // A bare byte with no frame, length or checksum.
        send(VENDOR_WRITE, new byte[]{command}, -1);
    }

    public void sendRawData(byte[] data) {
        // Written unchanged, so the caller must already have framed the bytes.
        send(VENDOR_WRITE, data, -1);
    }

    /**
     * Turns on the weight and body composition measurements.
     */
    public void prepareMeasure() {
        // Empty arrays switch the notifications on; the body composition notification is the one
        // that completes a measurement in WspDataProcessor.
        send(WEIGHT_MEASUREMENT, new byte[0], -1);
        send(BODY_COMPOSITION_MEASUREMENT, new byte[0], -1);
    }

    /**
     * Sends the weight of a measurement to the slot of its user.
     */
    public void sendUser(ScaleMeasuredBean measurement) {
        // Uses the slot index stored on the measurement's user and its weight in kg.
        updateMeasureRecord(measurement.getUser().getUserIndex(), measurement.getData().getWeight());
    }

    public void sendDisconnect() {
        sendVendor(CMD_DISCONNECT, 0);
    }

    public void startWifiScan() {
        // The networks found arrive as Wi-Fi network frames, followed by a Wi-Fi scan done event.
        sendVendor(CMD_WIFI_SCAN, 1);
    }

    public void stopWifiScan() {
        sendVendor(CMD_WIFI_SCAN, 0);
    }

    /**
     * Asks for the scale's features and reads its serial number.
     */
    public void readDeviceInfo() {
        // The feature frame answers the first command and the serial number string the second; the
        // queue keeps this order.
        sendVendor(CMD_FEATURES, 0);
        send(SERIAL_NUMBER, new byte[0], -1);
    }

    public void setUnit(int unit) {
        sendVendor(CMD_UNIT, unit);
    }

    public void sendUserName(int userIndex, int length, String name) {
        // values[0] is the length the caller passes, counted in characters; a name with multi-byte
        // characters has more UTF-8 bytes than that.
        byte[] bytes = name.getBytes(StandardCharsets.UTF_8);
        int[] values = new int[bytes.length + 1];
        values[0] = length;
        for (int i = 0; i < bytes.length; i++) {
            values[i + 1] = bytes[i];
        }
        sendVendor(CMD_USER_NAME, userIndex, values);
    }

    public void sendIndicateConfig(int type, IndicateConfig config) {
        boolean[] switches = {config.getShowUserName(), config.getShowBmi(), config.getShowBone(),
                config.getShowFat(), config.getShowMuscle(), config.getShowWater(), config.getShowHeartRate(),
                config.getShowWeather(), config.getWeightExtend(), config.getShowVoice()};
        int bits = 0;
        // Switch i sets bit i: user name and fat switched on give 1 | 8 = 9, sent as 0 and then 9.
        for (int i = 0; i < switches.length; i++) {
            if (switches[i]) {
                bits |= 1 << i;
            }
        }
        sendVendor(CMD_INDICATE, type, bits >> 8, bits);
    }

    public void sendRegister(UserInfoModify user, FeatureFlags flags) {
        // Alpha is bit 0 up to epsilon at bit 4: alpha and gamma give 5.
        int bits = (flags.getAlpha() ? 1 : 0) | (flags.getBeta() ? 2 : 0) | (flags.getGamma() ? 4 : 0)
                | (flags.getDelta() ? 8 : 0) | (flags.getEpsilon() ? 16 : 0);
        send(USER_SETTINGS, new byte[]{(byte) user.getUserIndex(), (byte) user.getAthleteType(), (byte) bits}, -1);
    }

    public void sendLocation(String longitude, String latitude) {
        // Degrees times a million, rounded: 116.397 gives 116397000, and a negative value goes out
        // as its two's complement bytes. A string that is not a number throws
        // NumberFormatException.
        int lon = (int) Math.round(Double.parseDouble(longitude) * 1000000);
        int lat = (int) Math.round(Double.parseDouble(latitude) * 1000000);
        sendVendor(CMD_LOCATION, 0, lon >> 24, lon >> 16, lon >> 8, lon, lat >> 24, lat >> 16, lat >> 8, lat);
    }

    public void sendOtaStart(int version, int size) {
        // The image size as four bytes, high byte first: 70000 (0x00011170) gives 0x00, 0x01,
        // 0x11, 0x70.
        sendVendor(CMD_OTA_START, version, size >> 24, size >> 16, size >> 8, size);
    }
}
