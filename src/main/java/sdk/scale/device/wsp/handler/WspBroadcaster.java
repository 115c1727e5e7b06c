/*
 * Publishes WSP scale events inside the app through LocalBroadcastManager, so only this process's
 * receivers get them. Every intent is built by newIntent, which attaches the device address, and
 * goes out through send. The measure-state, real-time and stored-data broadcasts come from
 * ScaleBroadcaster. Callers decide when to send; the class keeps no state besides the address and
 * context it passes to its parent.
 */
package sdk.scale.device.wsp.handler;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.scale.va.ScaleBroadcaster;
import app.scale.bean.ScaleMeasuredBean;
import app.scale.bean.WifiInfo;
import common.log.Logger;
import sdk.scale.device.wsp.model.result.DeleteUserResult;
import sdk.scale.device.wsp.model.result.RegisterUserResult;
import sdk.scale.device.wsp.model.result.UserAccessResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Sends the events of a WSP scale as local broadcasts. Measurements, measure and Wi-Fi states,
 * battery and the user results use the actions and extras the SDK's receivers listen for; the
 * events only a WSP scale has use the ACTION_ constants below. The stable weight, identify-weight,
 * scale-config and sync results go out through the broadcasts the VA scale already has.
 */
public class WspBroadcaster extends ScaleBroadcaster {
    /**
     * Actions and extra keys of the events only a WSP scale has; a receiver registers for these
     * actions and reads the extras under these keys.
     */
    public static final String ACTION_USER_ENTRY = "scale.wsp.action.USER_ENTRY";
    public static final String ACTION_STOP = "scale.wsp.action.STOP";
    public static final String ACTION_USER_CHANGED = "scale.wsp.action.USER_CHANGED";
    public static final String ACTION_BODY_COMPOSITION = "scale.wsp.action.BODY_COMPOSITION";
    public static final String ACTION_WIFI_FOUND = "scale.wsp.action.WIFI_FOUND";
    public static final String ACTION_HISTORY_LOADED = "scale.wsp.action.HISTORY_LOADED";
    public static final String EXTRA_USER_NAME = "scale.wsp.extra.USER_NAME";
    public static final String EXTRA_USER_INDEX = "scale.wsp.extra.USER_INDEX";
    public static final String EXTRA_SUPPORTS_CUSTOM = "scale.wsp.extra.SUPPORTS_CUSTOM";
    public static final String EXTRA_WEIGHT = "scale.wsp.extra.WEIGHT";
    public static final String EXTRA_ADULT = "scale.wsp.extra.ADULT";
    public static final String EXTRA_IMPEDANCE = "scale.wsp.extra.IMPEDANCE";
    public static final String EXTRA_WIFI_INFO = "scale.wsp.extra.WIFI_INFO";

    public WspBroadcaster(String deviceAddress, Context context) {
        super(deviceAddress, context);
    }

    /**
     * supportsCustom is sent as a boolean extra alongside the user's name and slot index.
     */
    public void sendUserEntry(String userName, int userIndex, boolean supportsCustom) {
        Intent intent = newIntent(ACTION_USER_ENTRY);
        intent.putExtra(EXTRA_USER_NAME, userName);
        intent.putExtra(EXTRA_USER_INDEX, userIndex);
        intent.putExtra(EXTRA_SUPPORTS_CUSTOM, supportsCustom);
        send(intent);
    }

    public void sendStop() {
        send(newIntent(ACTION_STOP));
    }

    public void sendUserChanged() {
        send(newIntent(ACTION_USER_CHANGED));
    }

    /**
     * A measurement start is measure state 5, its end state 9.
     */
    public void sendMeasuring(boolean isBegin) {
        sendMeasureState(isBegin ? 5 : 9);
    }

    public void sendRegisterResult(RegisterUserResult result) {
        // Reuses the SDK's existing register-result action and extra, so receivers written for
        // other scales get this result too.
        Intent intent = newIntent("com.qingniu.scale.constant.BROADCAST_GET_USER_REGISTER_DATA");
        intent.putExtra("com.qingniu.scale.constant.EXTRA_USER_REGISTER_DATA", result);
        send(intent);
    }

    public void sendBodyComposition(double weightKg, boolean adult, double impedance) {
        Intent intent = newIntent(ACTION_BODY_COMPOSITION);
        // Weight in kg and impedance in ohm as WspDataProcessor decodes them; adult is the
        // processor's age-18 test.
        intent.putExtra(EXTRA_WEIGHT, weightKg);
        intent.putExtra(EXTRA_ADULT, adult);
        intent.putExtra(EXTRA_IMPEDANCE, impedance);
        send(intent);
    }

    public void sendWifiNetwork(WifiInfo wifiInfo) {
        Intent intent = newIntent(ACTION_WIFI_FOUND);
        intent.putExtra(EXTRA_WIFI_INFO, wifiInfo);
        send(intent);
    }

    public void sendReady() {
        // Carries only the device address.
        send(newIntent("com.qingniu.ble.DEVICE_READY"));
    }

    public void sendDeleteResult(DeleteUserResult result) {
        // Delete and access results also reuse the SDK's existing actions, each with its result
        // object as the only extra.
        Intent intent = newIntent("com.qingniu.scale.constant.BROADCAST_GET_USER_DEFINED_DELETE_DATA");
        intent.putExtra("com.qingniu.scale.constant.EXTRA_USER_DEFINED_DELETE_DATA", result);
        send(intent);
    }

    public void sendAccessResult(UserAccessResult result) {
        Intent intent = newIntent("com.qingniu.scale.constant.BROADCAST_GET_USER_VISIT_DATA");
        intent.putExtra("com.qingniu.scale.constant.EXTRA_USER_VISIT_DATA", result);
        send(intent);
    }

    /**
     * The battery level in percent.
     */
    public void sendBatteryLevel(int battery) {
        Intent intent = newIntent("com.qingniu.scale.constant.BROADCAST_GET_BATTERY_DATA");
        intent.putExtra("com.qingniu.scale.constant.EXTRA_BATTERY_DATA", battery);
        send(intent);
    }

    /**
     * The connected user's measurement goes out as real-time data, with its indicators computed;
     * a guest's measurement is not the user's and goes out as stored data.
     */
    public void sendMeasurement(ScaleMeasuredBean bean, int weightUnit, boolean isGuest) {
        Logger.debug("WspBroadcaster", "测量完成, 单位=" + weightUnit + ", 访客=" + isGuest);
        if (isGuest) {
            // sendStoreData takes an ArrayList, so the single measurement is wrapped in one.
            ArrayList<ScaleMeasuredBean> list = new ArrayList<>();
            list.add(bean);
            sendStoreData(list);
        } else {
            sendRealTimeData(bean);
        }
    }

    public void sendStoredMeasures(List<ScaleMeasuredBean> list, int weightUnit) {
        Logger.debug("WspBroadcaster", "存储数据, 单位=" + weightUnit);
        // The measurements are copied into a new ArrayList, so the caller may clear or reuse its
        // own list afterwards.
        sendStoreData(new ArrayList<>(list));
    }

    public void sendHistoryLoaded() {
        send(newIntent(ACTION_HISTORY_LOADED));
    }

    public void sendOtaComplete() {
        Intent intent = newIntent("com.qingniu.scale.constant.BROADCAST_GET_OTA_PROGRESS");
        // Completion is reported as progress 100 on the OTA progress action; this class sends no
        // earlier progress.
        intent.putExtra("com.qingniu.scale.constant.EXTRA_OTA_PROGRESS", 100);
        send(intent);
    }

    public Intent newIntent(String action) {
        Intent intent = new Intent(action);
        // Every event carries the scale's address so that a receiver can tell which device it came
        // from.
        intent.putExtra("com.qingniu.ble.EXTRA_DEVICE_ADDRESS", deviceAddress);
        return intent;
    }

    public void send(Intent intent) {
        // Local broadcasts stay inside the app process; a receiver registered through
        // Context.registerReceiver, not through LocalBroadcastManager, won't see them.
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }
}
