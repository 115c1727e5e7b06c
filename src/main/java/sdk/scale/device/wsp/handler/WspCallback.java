/*
 * Links WspDataProcessor to the object that owns a WSP connection: the processor calls these
 * methods as it decodes GATT values and vendor frames, and the implementation turns them into
 * broadcasts or more commands. Calls come in the order the scale's data arrives; the first
 * real-time weight, for example, gives onMeasuringChanged(true), then onMeasureStart, then
 * onMeasureState(6).
 */
package sdk.scale.device.wsp.handler;

import app.scale.bean.FeatureFlags;
import app.scale.bean.ScaleMeasuredBean;
import app.scale.bean.WifiInfo;
import sdk.scale.device.wsp.model.result.DeleteUserResult;
import sdk.scale.device.wsp.model.result.RegisterUserResult;
import sdk.scale.device.wsp.model.result.UserAccessResult;

import java.util.List;

/**
 * What WspDataProcessor reports while it decodes a WSP scale, and the commands it asks its
 * manager to send.
 */
public interface WspCallback {

    /** A measurement begins (the first real-time weight). */
    void onMeasureStart();

    void sendByteCommand(byte command);

    /**
     * Asks the owner to write bytes that are already framed, such as the Wi-Fi setup frame,
     * unchanged.
     */
    void sendRawData(byte[] data);

    /** The scale ended the measurement without a result. */
    void onStop();

    /** The scale asks the app to disconnect. */
    void onDisconnect();

    /**
     * The scale finished its Wi-Fi scan after sending its network frames.
     */
    void onWifiScanComplete();

    /**
     * true when the power frame's param is 1.
     */
    void onPowerState(boolean on);

    /** The user selected on the scale's display changed. */
    void onUserChanged();

    /** A measure or Wi-Fi state: 6 real-time weight, 7 impedance, 20 Wi-Fi setting, 21 failed, 22 set. */
    void onMeasureState(int newState);

    /** true when a measurement starts (state 5), false when it is complete (state 9). */
    void onMeasuringChanged(boolean isBegin);

    /** The stable weight in kg. */
    void onWeightReported(double weight);

    /** A real-time weight in kg, and the second value of the real-time weight broadcast (0). */
    void onSensorValue(double weight, double weightLeft);

    /** The scale's answer to a measure record update. */
    void onRecordResult(boolean success);

    /** The scale's answer to the indicator display switches. */
    void onIndicateResult(boolean success);

    /**
     * Result of a registration; on success the user's index is already set, and onConnectReady
     * follows.
     */
    void onRegisterResult(RegisterUserResult result);

    /** A body composition measurement: weight in kg, whether the user is an adult, impedance in ohm. */
    void onBodyCompositionResult(double weightKg, boolean adult, double impedance);

    /** One network found by the scale's Wi-Fi scan (name and signal strength). */
    void onWifiNetwork(WifiInfo network);

    /**
     * The feature bits the scale reported, alpha at bit 0 up to epsilon at bit 4.
     */
    void onSupportReply(FeatureFlags flags);

    /** One user listed by the scale, with the slot index on its user. */
    void onUserAdded(ScaleMeasuredBean user);

    /** The user got a slot on the scale: the user state must be synchronised again. */
    void onConnectReady();

    /**
     * The scale joined the Wi-Fi network; onMeasureState(22) comes just before this call.
     */
    void onWifiConfigured();

    /**
     * Result of a delete, coming from either a control point answer or the result frame of the
     * vendor delete command.
     */
    void onDeleteResult(DeleteUserResult result);

    /**
     * Result of a consent request, carrying the index of the processor's user.
     */
    void onAccessResult(UserAccessResult result);

    /** The battery level in percent. */
    void onBatteryLevel(int level);

    /** An error code reported by the scale. */
    void onErrorCode(int code);

    /** The scale's serial number. */
    void onSerialNumber(String sn);

    /** A finished measurement of the connected user (or of a guest). */
    void onMeasureComplete(ScaleMeasuredBean measurement, boolean isGuest);

    /** Measurements stored on the scale. */
    void onStoredMeasures(List<ScaleMeasuredBean> measures);

    /**
     * The scale reported that it is ready to measure.
     */
    void notifyMeasureReady();

    /**
     * The scale finished sending stored data; any stored measurements went out through
     * onStoredMeasures just before this call.
     */
    void onHistoryLoaded();

    /**
     * The write of the user's age was answered, which is the last step of a user data update.
     */
    void onSyncComplete();
}
