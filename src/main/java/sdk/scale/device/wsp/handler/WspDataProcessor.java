/*
 * Turns every value the scale sends into WspCallback calls, with processCharacteristic dispatching
 * by the characteristic's UUID string. Weight and body composition measurements are paired through
 * stableWeight: the weight measurement sets it, and the body composition measurement that follows
 * uses it when it carries no weight of its own, then completes the measurement. measuring tracks a
 * measurement from the first real-time weight frame until its completion or stop event.
 * pendingMeasures collects stored measurements until the stored-data event flushes them.
 * processWifiInfo is the one outgoing path and sends its frame through the callback.
 */
package sdk.scale.device.wsp.handler;

import android.bluetooth.BluetoothGattCharacteristic;

import com.qingniu.scale.model.BleScaleData;

import app.scale.bean.FeatureFlags;
import app.scale.bean.ScaleDevice;
import app.scale.bean.ScaleMeasuredBean;
import app.scale.bean.UserInfo;
import app.scale.bean.WifiInfo;
import common.log.Logger;
import scale.ble.protocol.CommandBuilder;
import sdk.scale.device.wsp.command.WspCommander;
import sdk.scale.device.wsp.model.result.DeleteUserResult;
import sdk.scale.device.wsp.model.result.RegisterUserResult;
import sdk.scale.device.wsp.model.result.UserAccessResult;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Decodes what a WSP scale sends and drives the WspCallback.
 * <p>
 * Standard characteristics, as the Bluetooth specifications define them (multi-byte fields
 * little-endian):
 * <ul>
 * <li>Weight Measurement 0x2A9D: flags (bit 0 imperial units, bit 1 time stamp present, bit 2
 * user ID present, bit 3 BMI and height present), weight (2; 0.005 kg, or 0.01 lb when imperial),
 * then the time stamp (year (2), month, day, hours, minutes, seconds), the user ID (0xFF
 * unknown user), BMI (2) and height (2).</li>
 * <li>Body Composition Measurement 0x2A9C: flags (2; bit 0 imperial, bit 1 time stamp, bit 2 user
 * ID, bit 3 basal metabolism, bit 4 muscle percentage, bit 5 muscle mass, bit 6 fat free mass,
 * bit 7 soft lean mass, bit 8 body water mass, bit 9 impedance, bit 10 weight, bit 11 height),
 * body fat (2; 0.1 %), then each field whose flag is set, in that order: time stamp (7), user ID
 * (1), the others 2 bytes each. Impedance is in 0.1 ohm; masses as in the weight.</li>
 * <li>User Control Point 0x2A9F indication: 0x20, request op code, result (1 success), and for a
 * registration the new user index.</li>
 * <li>Serial Number String 0x2A25: the serial number in UTF-8.</li>
 * </ul>
 * The weight measurement gives the weight, and the body composition measurement that follows
 * completes the measurement. One time-stamped more than a minute before the connection is a stored
 * one: it waits in the pending list and goes out as stored data. Otherwise the weight is the stable
 * weight, and the measurement is for the connected user when the user ID is absent or the user's
 * index, else a guest's.
 * <p>
 * Vendor frames arrive on 0xFFE1 in the layout of {@link CommandBuilder#buildFrame}: [command,
 * total length, param, values..., checksum]; multi-byte values are big-endian.
 * <pre>
 * command                param                     values
 * 0x10 real-time weight  0                         weight in 0.01 kg (2)
 * 0x11 features          feature bits (alpha bit 0 .. epsilon bit 4)
 * 0x12 power             1 on, 0 off
 * 0x13 battery           level in percent
 * 0x14 error             error code
 * 0x15 Wi-Fi result      1 connected, 0 failed
 * 0x16 Wi-Fi network     RSSI (signed)             SSID in UTF-8
 * 0x17 event             1 Wi-Fi scan done, 2 measurement stopped, 3 disconnect request,
 *                        4 user changed on the scale, 5 ready to measure, 6 stored data sent
 * 0x18 user              user index (one frame per user, after the user list command)
 * 0x19 result            command answered (0x30..0x3D)  1 success, 0 failure
 * </pre>
 * The Wi-Fi setup frame the processor sends is WspCommander's 0x40.
 */
public class WspDataProcessor {
    public static final String TAG = "WspDataProcessor";
    /**
     * Compared as a lowercase string, the form UUID.toString returns.
     */
    public static final String VENDOR_NOTIFY = "0000ffe1-0000-1000-8000-00805f9b34fb";

    public static final int FRAME_REAL_TIME_WEIGHT = 0x10;
    public static final int FRAME_FEATURES = 0x11;
    public static final int FRAME_POWER = 0x12;
    public static final int FRAME_BATTERY = 0x13;
    public static final int FRAME_ERROR = 0x14;
    public static final int FRAME_WIFI_RESULT = 0x15;
    public static final int FRAME_WIFI_NETWORK = 0x16;
    public static final int FRAME_EVENT = 0x17;
    public static final int FRAME_USER = 0x18;
    public static final int FRAME_RESULT = 0x19;

    /**
     * Supplies the MAC, measure method and protocol type that are copied into each measurement.
     */
    public ScaleDevice device;
    /**
     * The connected user: its index decides which measurements are a guest's, its age sets the
     * adult flag, and a registration overwrites its index.
     */
    public UserInfo user;
    public WspCallback callback;
    /**
     * Stored measurements waiting for the stored-data event; getPendingMeasures returns this same
     * list, not a copy.
     */
    public List<ScaleMeasuredBean> pendingMeasures = new ArrayList<>();
    /** Measurements time-stamped before this are stored ones. */
    public Date storedBefore = new Date(System.currentTimeMillis() - 60 * 1000);
    /**
     * true from the first real-time weight until a body composition result or a stop event, so the
     * start callbacks fire once per measurement.
     */
    public boolean measuring;
    /** The stable weight in kg of the measurement in progress. */
    public double stableWeight;

    public WspDataProcessor(ScaleDevice device, UserInfo user, WspCallback callback) {
        this.device = device;
        this.user = user;
        this.callback = callback;
    }

    public List<ScaleMeasuredBean> getPendingMeasures() {
        return pendingMeasures;
    }

    /**
     * @param status the result code of the command in flight
     */
    public void processCharacteristic(BluetoothGattCharacteristic characteristic, int status) {
        byte[] value = characteristic.getValue();
        String uuid = characteristic.getUuid().toString();
        // status is only logged; the decoding never depends on it.
        Logger.debug(TAG, uuid + " status=" + status + " " + Logger.toHex(value));
        switch (uuid) {
            case WspCommander.WEIGHT_MEASUREMENT:
                onWeightMeasurement(value);
                break;
            case WspCommander.BODY_COMPOSITION_MEASUREMENT:
                onBodyComposition(value);
                break;
            case WspCommander.USER_CONTROL_POINT:
                // A response needs the 0x20 marker plus an op code and a result; shorter or other
                // values are dropped.
                if ((value[0] & 0xFF) == 0x20 && value.length >= 3) {
                    onControlPointResponse(value);
                }
                break;
            case WspCommander.SERIAL_NUMBER:
                // trim also removes the zero bytes that pad the string.
                callback.onSerialNumber(new String(value, StandardCharsets.UTF_8).trim());
                break;
            case WspCommander.AGE:
                // The age is the last user data written for a modify.
                callback.onSyncComplete();
                break;
            case VENDOR_NOTIFY:
                // A frame needs at least a command, length, param and checksum; shorter ones are
                // dropped.
                if (value.length >= 4) {
                    onVendorFrame(value);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sends the SSID, password and server URL to the scale; the answer is a Wi-Fi result frame.
     */
    public void processWifiInfo(WifiInfo wifiInfo) {
        if (wifiInfo == null) {
            return;
        }
        // State 20 (Wi-Fi setting) goes out before the frame is sent.
        callback.onMeasureState(20);
        List<Integer> values = new ArrayList<>();
        for (String text : new String[]{wifiInfo.getWifiName(), wifiInfo.getWifiPassword(), wifiInfo.getServerUrl()}) {
            // Each string becomes its UTF-8 byte length followed by its bytes, and a null string
            // only a length of 0: SSID ab, an empty password and a null URL give [2, 'a', 'b', 0,
            // 0].
            byte[] bytes = text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
            values.add(bytes.length);
            for (byte b : bytes) {
                values.add((int) b);
            }
        }
        int[] array = new int[values.size()];
        for (int i = 0; i < array.length; i++) {
            array[i] = values.get(i);
        }
        // Handed to the callback's sendRawData as a complete frame, not queued through
        // WspCommander.
        callback.sendRawData(CommandBuilder.buildFrame(WspCommander.CMD_WIFI_SETUP, 0, array));
    }

    public final void onWeightMeasurement(byte[] value) {
        int flags = value[0];
        // The weight is little-endian at bytes 1 and 2: 0xB0 0x36 gives 14000, which is 70.0 kg;
        // the time stamp, when flagged, starts at byte 3.
        double weight = toKg(uint16(value, 1), (flags & 1) != 0);
        Date time = (flags & 2) != 0 ? toDate(value, 3) : null;
        // Kept even for a stored measurement, so a body composition value that follows without a
        // weight of its own reuses it.
        stableWeight = weight;
        // A measurement without a time stamp counts as current; a stored one reports no stable
        // weight.
        if (time == null || !time.before(storedBefore)) {
            callback.onWeightReported(weight);
        }
    }

    public final void onBodyComposition(byte[] value) {
        // Flags take two bytes and body fat the next two, so the optional fields start at byte 4.
        int flags = uint16(value, 0);
        boolean imperial = (flags & 1) != 0;
        double bodyFat = uint16(value, 2) / 10.0;
        int offset = 4;
        Date time = null;
        if ((flags & 2) != 0) {
            time = toDate(value, offset);
            offset += 7;
        }
        int userId = -1;
        if ((flags & 4) != 0) {
            userId = value[offset] & 0xFF;
            offset += 1;
        }
        // Basal metabolism to body water mass (bits 3 to 8) are not used.
        for (int bit = 3; bit <= 8; bit++) {
            // Each present field is skipped by its two bytes; leaving one out here would shift the
            // offsets of the impedance and the weight.
            if ((flags & (1 << bit)) != 0) {
                offset += 2;
            }
        }
        double impedance = 0;
        if ((flags & (1 << 9)) != 0) {
            // Flags 0x0602 put the time stamp at bytes 4 to 10 and the impedance at 11 and 12, so
            // a raw 5003 gives 500.3 ohm and the weight sits at bytes 13 and 14.
            impedance = uint16(value, offset) / 10.0;
            offset += 2;
        }
        double weight = stableWeight;
        if ((flags & (1 << 10)) != 0) {
            // Masses use the same units as the weight measurement, so toKg applies here as well.
            weight = toKg(uint16(value, offset), imperial);
        }
        // A measurement without a time stamp gets the current time.
        ScaleMeasuredBean bean = toBean(weight, impedance, time == null ? new Date() : time);
        bean.getData().setBodyfat(bodyFat);
        // Stored measurements wait silently, and no state or result callbacks fire for them.
        if (time != null && time.before(storedBefore)) {
            pendingMeasures.add(bean);
            return;
        }
        // State 7 is sent only when the scale measured an impedance.
        if (impedance > 0) {
            callback.onMeasureState(7);
        }
        callback.onBodyCompositionResult(weight, user.getAge() >= 18, impedance);
        // measuring is cleared before the completion callbacks, so a real-time frame that follows
        // starts a new measurement.
        measuring = false;
        callback.onMeasureComplete(bean, userId != -1 && userId != user.getUserIndex());
        callback.onMeasuringChanged(false);
    }

    public final void onControlPointResponse(byte[] value) {
        // Bytes 1 and 2 hold the request op code and the result, where 1 means success.
        int op = value[1];
        int result = value[2];
        switch (op) {
            case WspCommander.OP_REGISTER:
                RegisterUserResult register = new RegisterUserResult();
                register.setSuccess(result == 1);
                if (result == 1 && value.length > 3) {
                    register.setIndex(value[3] & 0xFF);
                    // The new index is written onto the user, so later consent requests and guest
                    // checks use it.
                    user.setUserIndex(register.getIndex());
                }
                callback.onRegisterResult(register);
                // With its new index the user is now a known one: access follows.
                if (register.isSuccess()) {
                    callback.onConnectReady();
                }
                break;
            case WspCommander.OP_CONSENT:
                UserAccessResult access = new UserAccessResult();
                // The result is passed as the raw code, not reduced to success or failure.
                access.setUserIndex(user.getUserIndex());
                access.setResult(result);
                callback.onAccessResult(access);
                break;
            case WspCommander.OP_DELETE_USER:
                DeleteUserResult delete = new DeleteUserResult();
                delete.setSuccess(result == 1);
                // Carries success only, with no index.
                callback.onDeleteResult(delete);
                break;
            default:
                break;
        }
    }

    public final void onVendorFrame(byte[] value) {
        // The param byte read as a value from 0 to 255.
        int param = value[2] & 0xFF;
        switch (value[0]) {
            case FRAME_REAL_TIME_WEIGHT:
                // Only the first real-time weight of a measurement fires the start callbacks and
                // state 6.
                if (!measuring) {
                    measuring = true;
                    callback.onMeasuringChanged(true);
                    callback.onMeasureStart();
                    callback.onMeasureState(6);
                }
                // Big-endian in 0.01 kg: 0x1B 0x58 gives 7000, which is 70.0 kg.
                callback.onSensorValue((((value[3] & 0xFF) << 8) | (value[4] & 0xFF)) / 100.0, 0);
                break;
            case FRAME_FEATURES:
                FeatureFlags flags = new FeatureFlags();
                // Bit 0 alpha up to bit 4 epsilon, the same layout sendRegister writes.
                flags.setAlpha((param & 1) != 0);
                flags.setBeta((param & 2) != 0);
                flags.setGamma((param & 4) != 0);
                flags.setDelta((param & 8) != 0);
                flags.setEpsilon((param & 16) != 0);
                callback.onSupportReply(flags);
                break;
            case FRAME_POWER:
                callback.onPowerState(param == 1);
                break;
            case FRAME_BATTERY:
                callback.onBatteryLevel(param);
                break;
            case FRAME_ERROR:
                callback.onErrorCode(param);
                break;
            case FRAME_WIFI_RESULT:
                if (param == 1) {
                    callback.onMeasureState(22);
                    callback.onWifiConfigured();
                } else {
                    callback.onMeasureState(21);
                }
                break;
            case FRAME_WIFI_NETWORK:
                WifiInfo network = new WifiInfo();
                // The RSSI stays signed here: 0xC4 gives -60.
                network.setRssi(value[2]);
                // The SSID runs from byte 3 up to the byte before the checksum.
                network.setWifiName(new String(value, 3, value.length - 4, StandardCharsets.UTF_8));
                callback.onWifiNetwork(network);
                break;
            case FRAME_EVENT:
                onEvent(param);
                break;
            case FRAME_USER:
                // Each listed user is built from user.clone() with its slot index set to the
                // frame's param.
                UserInfo listed = user.clone();
                listed.setUserIndex(param);
                ScaleMeasuredBean bean = new ScaleMeasuredBean();
                bean.setUser(listed);
                callback.onUserAdded(bean);
                break;
            case FRAME_RESULT:
                // value[3] is the success byte: 1 means success and anything else failure.
                onResult(param, value[3] == 1);
                break;
            default:
                break;
        }
    }

    public final void onEvent(int event) {
        switch (event) {
            case 1:
                callback.onWifiScanComplete();
                break;
            case 2:
                // Cleared so that the next real-time weight starts a new measurement.
                measuring = false;
                callback.onStop();
                break;
            case 3:
                callback.onDisconnect();
                break;
            case 4:
                callback.onUserChanged();
                break;
            case 5:
                callback.notifyMeasureReady();
                break;
            case 6:
                if (!pendingMeasures.isEmpty()) {
                    // A copy goes out before the list is cleared, so the listener keeps its
                    // measurements.
                    callback.onStoredMeasures(new ArrayList<>(pendingMeasures));
                    pendingMeasures.clear();
                }
                // Fires even when no stored measurement arrived.
                callback.onHistoryLoaded();
                break;
            default:
                break;
        }
    }

    public final void onResult(int command, boolean success) {
        switch (command) {
            case WspCommander.CMD_INDICATE:
                callback.onIndicateResult(success);
                break;
            case WspCommander.CMD_RECORD:
                callback.onRecordResult(success);
                break;
            case WspCommander.CMD_DELETE_USERS:
                DeleteUserResult delete = new DeleteUserResult();
                delete.setSuccess(success);
                callback.onDeleteResult(delete);
                break;
            default:
                // Answers to other commands are only logged.
                Logger.debug(TAG, "command " + command + " result " + success);
                break;
        }
    }

    public final ScaleMeasuredBean toBean(double weight, double impedance, Date time) {
        BleScaleData data = new BleScaleData();
        data.setWeight(weight);
        // The impedance rounds to whole ohms: 500.3 gives 500.
        data.setResistance50((int) Math.round(impedance));
        data.setMeasureTime(time);
        data.setMac(device.getMac());
        data.setMethod(device.getMeasureMethod());
        ScaleMeasuredBean bean = new ScaleMeasuredBean();
        bean.setData(data);
        // Every measurement refers to the same user object.
        bean.setUser(user);
        bean.setScaleProtocolType(device.getType());
        return bean;
    }

    public static int uint16(byte[] value, int offset) {
        // Little-endian, low byte first, as the standard characteristics send it.
        return (value[offset] & 0xFF) | ((value[offset + 1] & 0xFF) << 8);
    }

    public static double toKg(int raw, boolean imperial) {
        // Imperial raw values are 0.01 lb converted at 0.45359237 kg per lb, and others are 0.005
        // kg; the result rounds to grams, so an imperial raw 15432 gives 69.998 kg.
        double kg = imperial ? raw * 0.01 * 0.45359237 : raw * 0.005;
        return Math.round(kg * 1000) / 1000.0;
    }

    public static Date toDate(byte[] value, int offset) {
        Calendar c = Calendar.getInstance();
        // clear zeroes the milliseconds and the other fields, so equal time stamps give equal
        // dates; Calendar.getInstance uses the phone's default time zone.
        c.clear();
        // Calendar months start at 0, so the month byte is lowered by one.
        c.set(uint16(value, offset), value[offset + 2] - 1, value[offset + 3], value[offset + 4],
                value[offset + 5], value[offset + 6]);
        return c.getTime();
    }
}
