/*
 * Broadcasts a non-connectable BLE advertisement whose payload is a service UUID built from a
 * device's mac, model and unit, and stops it again. getInstance(listener) returns the holder's
 * shared manager and replaces the static ProtocolSession that the advertise callback notifies.
 * startAdvertise builds the settings and both packets, then returns early when the UUID equals the
 * one last sent. Otherwise it stops any running advertisement before starting the new one, and
 * stopAdvertise clears that remembered state.
 */
package ble.broadcast;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.os.Build;
import android.os.ParcelUuid;

import app.bluetooth.util.BleChecker;
import common.log.Logger;
import scale.sdk.ble.util.ByteUtils;

import java.util.UUID;

import scale.ble.protocol.ProtocolSession;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class AdvertiseManager {


    /**
     * Static and replaced on every getInstance(listener) call, so the callback reports to
     * whichever session registered last.
     */
    public static ProtocolSession listener;
    public boolean advertising;
    /**
     * Makes the next startAdvertise skip the duplicate-UUID check once; it is cleared when used.
     */
    public boolean forceRestart = false;

    public AdvertiseManager() {
    }

    public static class InstanceHolder{
        public static AdvertiseManager instance = new AdvertiseManager();
        public static AdvertiseManager getInstance(){
            return instance;
        }
    }

    public static ProtocolSession getListener() {
        return listener;
    }

    public static AdvertiseManager getInstance(ProtocolSession listener){
        AdvertiseManager.listener = listener;
        return InstanceHolder.getInstance();
    }

    /**
     * True means the request was handed to the advertiser or matched the current advertisement;
     * whether advertising actually started is reported later through callback. False covers a
     * missing adapter or advertiser, Bluetooth off, a UUID that cannot be built, or any exception.
     */
    public boolean startAdvertise(Context context, String mac, String model,int unit){
        try {
            BluetoothAdapter adapter = BleChecker.getBluetoothAdapter(context);
            if (adapter == null){
                Logger.log("QNAdvertiseManager","advertise 发送广播时，蓝牙adapter为null");
                return false;
            }
            if(!BleChecker.isBluetoothEnabled(context)){
                return false;
            }
            BluetoothLeAdvertiser advertiser = adapter.getBluetoothLeAdvertiser();
            if (advertiser == null){
                return false;
            }
            AdvertiseSettings settings = buildSettings();
            // The empty packet becomes the scan response and the UUID packet becomes the main
            // advertisement.
            AdvertiseData scanResponseData = buildAdvertiseData();
            AdvertiseData advertiseData = buildScanData(mac ,model,unit);
            if (advertiseData == null){
                Logger.log("QNAdvertiseManager","advertise 发送广播时，构建扫描数据失败");
                return false;
            }
            if(forceRestart){
                Logger.log("QNAdvertiseManager","advertise 发送广播时，强制重新启动广播");
                forceRestart = false;
            }else if(lastData != null && lastData.getServiceUuids().get(0).toString().equals(advertiseData.getServiceUuids().get(0).toString())){
                Logger.logDebug("QNAdvertiseManager","advertise 发送广播时，发送的重复广播数据，无需重新启动");
                return true;
            }
            if(advertising){
                stopAdvertise(context);
            }
            advertiser.startAdvertising(settings, advertiseData, scanResponseData, callback);
            // Set before the callback reports, so a start failure still leaves lastData and
            // advertising set until stopAdvertise runs.
            lastData = advertiseData;
            advertising = true;
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public final AdvertiseData buildAdvertiseData() {
        //广播中回应advertise的包，有数据时可填作advertise一样的数据
        AdvertiseData.Builder dataBuilder = new AdvertiseData.Builder()
                .setIncludeDeviceName(false)
                .setIncludeTxPowerLevel(false);
        return dataBuilder.build();
    }

    public AdvertiseData lastData;

    /**
     * Returns null when ByteUtils yields no UUID, which startAdvertise treats as failure.
     */
    public final AdvertiseData buildScanData(String mac, String model,int unit) {
        UUID uuid = ByteUtils.buildUuid(mac, model,unit);
        if (uuid == null) {
            Logger.log("QNAdvertiseManager","buildScanData失败，mac:"+mac+";modelId:"+model+";unit:"+unit);
            return null;
        }
        return new AdvertiseData.Builder()
                .setIncludeDeviceName(false)
                .addServiceUuid(new ParcelUuid(uuid))
                .setIncludeTxPowerLevel(false)
                .build();
    }

    /**
     * A timeout of 0 means Android imposes no time limit, so advertising runs until stopAdvertise.
     */
    public final AdvertiseSettings buildSettings() {
        return new AdvertiseSettings.Builder()
                .setConnectable(false)
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)//广播模式
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)//信号强度
                .setTimeout(0)
                .build();
    }

    public boolean stopAdvertise(Context context) {
        try {
            BluetoothAdapter bluetoothAdapter = BleChecker.getBluetoothAdapter(context);
            if (bluetoothAdapter == null) {
                Logger.log("QNAdvertiseManager", "停止广播时，蓝牙adapter为null");
                return false;
            }
            if (!BleChecker.isBluetoothEnabled(context)) {
                Logger.log("QNAdvertiseManager", "停止广播时，蓝牙未打开");
                return false;
            }
            BluetoothLeAdvertiser advertiser = bluetoothAdapter.getBluetoothLeAdvertiser();
            if (advertiser == null) {
                Logger.log("QNAdvertiseManager", "停止广播时，advertiser为null");
                return false;
            }
            // Android identifies the advertisement to stop by this callback object, so it must be
            // the same instance given to startAdvertising.
            advertiser.stopAdvertising(callback);
            Logger.log("QNAdvertiseManager","停止广播发送");
            // Reached only when stopAdvertising returned without throwing; the early false returns
            // leave advertising, forceRestart and lastData unchanged.
            advertising = false;
            forceRestart = false;
            lastData = null;
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            Logger.log("QNAdvertiseManager","停止广播时失败，错误为："+e.getMessage());
            return false;
        }
    }

    /**
     * Forwards the asynchronous result to the static listener, calling start on success and stop
     * on failure.
     */
    public AdvertiseCallback callback = new AdvertiseCallback() {
        @Override
        public void onStartFailure(int errorCode) {
            super.onStartFailure(errorCode);
            getListener().stop();
            Logger.log("QNAdvertiseManager","AdvertiseStatusCallback--onStartFailure:" + errorCode);
        }

        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            super.onStartSuccess(settingsInEffect);
            getListener().start();
            Logger.log("QNAdvertiseManager","AdvertiseStatusCallback--onStartSuccess");
        }
    };
}
