/*
 * Connects a food scale through WeightGattClient, passes each non-empty notification to a
 * FoodDecoder, and turns the decoder's weight-data and standby callbacks into local broadcasts.
 * One shared instance is created by getInstance and cleared by onDestroy. settings must be set
 * before initDataProcessor builds the decoder. Several listener methods are empty, so result
 * lists, weight updates and completed measurements from the decoder are dropped.
 */
package app.gatt;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ble.core.gatt.base.BaseGattManager;
import app.sdk.ble.base.manager.BaseServiceManager;
import app.bluetooth.scan.MeasureMode;
import common.log.Logger;
import app.scale.bean.ScaleDevice;
import app.scale.bean.ScaleMeasuredBean;
import scale.ble.protocol.StandbyListener;
import qn.scale.decode.FoodDecoder;
import app.broadcast.ScaleBroadcaster;

import java.util.ArrayList;
import java.util.List;

public class ScaleFoodManager extends BaseServiceManager implements WeightGattClient.CharacteristicListener, StandbyListener {

    /**
     * Shared manager; cleared at the end of onDestroy so the next getInstance creates a new one.
     */
    public static ScaleFoodManager instance;
    public WeightGattClient commandHandler;
    public ScaleBroadcaster callback;
    public ScaleDevice settings;
    public FoodDecoder dataProcessor;
    public MeasureMode scanResult;

    public ScaleFoodManager(Context context) {
        super(context);
    }

    /**
     * The first context passed is kept until onDestroy clears the instance.
     */
    public static ScaleFoodManager getInstance(Context context) {
        if (instance == null) {
            instance = new ScaleFoodManager(context);
        }
        return instance;
    }

    @Override
    public void onResultsReady(List<ScaleMeasuredBean> scaleData) {
    }

    @Override
    public BaseGattManager getCommandHandler() {
        if (commandHandler == null) {
            commandHandler = new WeightGattClient(context);
        }
        return commandHandler;
    }

    @Override
    public void onDestroy() {
        // connected is cleared before disconnecting, so state changes reported during teardown are
        // ignored; disconnect is called whenever a client exists, connected or not.
        connected = false;
        if (commandHandler != null) {
            commandHandler.disconnect();
        }
        if (callback != null) {
            // State 0 is sent before callback is nulled, so the listener learns the measurement
            // ended.
            callback.sendMeasureState(0);
        }
        deviceAddress = null;
        callback = null;
        dataProcessor = null;
        super.onDestroy();
        instance = null;
    }

    /**
     * 释放秤服务
     */
    public void disconnect() {
        onDestroy();
    }

    @Override
    public void initDataProcessor() {
        super.initDataProcessor();
        // Built from the device settings with no second argument; this manager receives both the
        // data and the standby callbacks.
        dataProcessor = new FoodDecoder(settings, null, this);
    }

    @Override
    public void onMeasureStateChange(int newState) {
        Logger.debug("ScaleFoodManager", "onMeasureStateChange--newState:" + newState);
        // Reports that arrive while disconnected are dropped.
        if (!connected) {
            return;
        }
        if (callback != null) {
            callback.sendMeasureState(newState);
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
        // Null characteristics, empty values and a missing decoder all end the call before any
        // logging or decoding.
        if (characteristic == null) {
            return;
        }
        byte[] data = characteristic.getValue();
        if (data == null || data.length == 0) {
            return;
        }
        if (dataProcessor == null) {
            return;
        }
        Logger.info("ScaleFoodManager", "收到秤数据:" + Logger.toHex(data));
        dataProcessor.send(characteristic.getUuid(), characteristic.getValue());
    }

    @Override
    public void onWeightUpdate(double weight, double beforeWeight) {

    }

    @Override
    public void onBodyData(boolean weightPeel, boolean isNegative, boolean isOverload, double weight, int scaleVersion, boolean isSteady, MeasureMode scanResultData, double weightRadio, boolean isStandby, boolean isSupportAppSwitchUnit, boolean isSupportAppPeel, ArrayList<Integer> unitArrayList) {
        // Every value from the decoder goes into one broadcast together with the device address;
        // the unit list is sent as an integer array list extra.
        Intent intent = new Intent("com.qingniu.scale.constant.BROADCAST_GET_FOOD_SCALE_DATA");
        intent.putExtra("com.qingniu.ble.EXTRA_DEVICE_ADDRESS", deviceAddress);
        intent.putExtra("com.qingniu.scale.constant.EXTRA_IS_WEIGHT_PEEL", weightPeel);
        intent.putExtra("com.qingniu.scale.constant.EXTRA_IS_WEIGHT_NEGATIVE", isNegative);
        intent.putExtra("com.qingniu.scale.constant.EXTRA_IS_WEIGHT_OVERLOAD", isOverload);
        intent.putExtra("com.qingniu.scale.constant.EXTRA_WEIGHT", weight);
        intent.putExtra("com.qingniu.scale.constant.EXTRA_SCALE_VERSION", scaleVersion);
        intent.putExtra("com.qingniu.scale.constant.EXTRA_IS_STEADY", isSteady);
        intent.putExtra("com.qingniu.scale.constant.EXTRA_SCAN_RESULT_DATA", scanResultData);
        intent.putExtra("com.qingniu.scale.constant.EXTRA_WEIGHTRADIO", weightRadio);
        intent.putExtra("com.qingniu.scale.constant.EXTRA_IS_STANDBY", isStandby);
        intent.putExtra("com.qingniu.scale.constant.EXTRA_IS_SUPPORT_APP_SWITCH_UNIT", isSupportAppSwitchUnit);
        intent.putExtra("com.qingniu.scale.constant.EXTRA_IS_SUPPORT_APP_PEEL", isSupportAppPeel);
        intent.putIntegerArrayListExtra("com.qingniu.scale.constant.EXTRA_SUPPORT_UNIT_LIST", unitArrayList);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public void onStandbyChanged(boolean standby) {
        // The standby flag is sent under the peel extra key of this action.
        Intent intent = new Intent("com.qingniu.scale.constant.BROADCAST_FOODIET_BLE_PEEL");
        intent.putExtra("com.qingniu.scale.constant.EXTRA_IS_WEIGHT_PEEL", standby);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public void onMeasureComplete(ScaleMeasuredBean measuredData) {
    }

    @Override
    public void onStartService() {
        // Adds nothing to the base start-up.
        super.onStartService();
    }
}
