/*
 * Turns Bluetooth broadcast intents into DeviceCallback events for devices registered by MAC
 * through setDevice. Each handled event reads the device address extra and calls the callback only
 * when a callback is set and that address maps to a registered device; adapter on/off changes are
 * only logged. When the connection state extra reports 1, a task is scheduled on the main looper
 * two seconds later that sends the stored WifiConfig credentials through the registry's
 * BleCallback. Until at least one device is registered, every broadcast is dropped.
 */
package app.receiver;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import common.log.Logger;
import scale.ble.device.service.BleCallback;
import app.sdk.scale.registry.ProcessorRegistry;
import app.constant.ResultCode;
import app.callback.DeviceCallback;
import app.scale.receiver.ScaleDevice;
import app.scale.receiver.WifiConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * 接收蓝牙事件广播，并回调给已添加的设备
 */
public class BleEventReceiver extends BroadcastReceiver {

    public BleEventReceiver() {
        // Bound to the main looper, so the delayed Wi-Fi step posted from onReceive always runs on
        // the main thread.
        handler = new Handler(Looper.getMainLooper());
        // Keyed by the value of getMac, so registering a second device with the same MAC replaces
        // the first; null targets are never stored.
        devices = new HashMap<>();
    }

    public Handler handler;
    public Map<String, ScaleDevice> devices;

    public void setListener(DeviceCallback callback) {
        this.callback = callback;
    }

    public DeviceCallback callback;
    /**
     * Credentials for the delayed Wi-Fi step; no setter exists, so callers assign this public
     * field, and it is cleared here only on the state 0 branch.
     */
    public WifiConfig connection;

    public void setDevice(ScaleDevice target) {
        if (target != null) {
            devices.put(target.getMac(), target);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        // Checked before the action, so even adapter state changes go unlogged while no device is
        // registered.
        if(devices.isEmpty()) {
            Logger.warn("BleEventReceiver", "当前绑定的设备为null");
            return;
        }
        switch (intent.getAction()) {
            // 蓝牙开启状态变化
            case BluetoothAdapter.ACTION_STATE_CHANGED:
                Logger.info("BleEventReceiver", "蓝牙开关状态发生变化");
                break;

            // 服务搜索完成
            case "com.qingniu.ble.BROADCAST_SERVICES_DISCOVERED":
                String discoveredAddress = intent.getStringExtra("com.qingniu.ble.EXTRA_DEVICE_ADDRESS");
                // The pattern used by every device event: an address missing from the map or a
                // null callback silently skips the callback, while the log line still runs.
                if (callback != null && devices.get(discoveredAddress) != null) {
                    callback.onStart(devices.get(discoveredAddress));
                }
                Logger.info("BleEventReceiver", "启动扫描服务搜索完成");
                break;

            // 设备开始交互
            case "com.qingniu.ble.BROADCAST_ON_START_INTERACTING":
                String address = intent.getStringExtra("com.qingniu.ble.EXTRA_DEVICE_ADDRESS");
                if (callback != null && devices.get(address) != null) {
                    callback.onFinish(devices.get(address));
                }
                Logger.info("BleEventReceiver", "设备开始交互");
                break;

            // 连接超时
            case "com.qingniu.ble.BROADCAST_CONNECT_OUTTIME":
                Logger.info("BleEventReceiver", "出现连接超时错误");
                String targetAddress = intent.getStringExtra("com.qingniu.ble.EXTRA_DEVICE_ADDRESS");
                if (callback != null && devices.get(targetAddress) != null) {
                    // A timeout is reported through onProgress with the ResultCode timeout code,
                    // the same channel the error broadcast uses for its raw code.
                    callback.onProgress(devices.get(targetAddress), ResultCode.ERROR_BLE_CONNECT_OVERTIME.getCode());
                }
                break;

            // 蓝牙连接状态，状态变化
            case "com.qingniu.ble.BROADCAST_CONNECTION_STATE":
                // A missing state extra defaults to 0, so such a broadcast takes the disconnected
                // branch below.
                int status = intent.getIntExtra("com.qingniu.ble.EXTRA_CONNECTION_STATE", 0);
                String connectionAddress = intent.getStringExtra("com.qingniu.ble.EXTRA_DEVICE_ADDRESS");
                switch (status) {
                    case 1:
                        if (callback != null && devices.get(connectionAddress) != null) {
                            callback.onConnect(devices.get(connectionAddress));
                        }
                        // The task reads the registry callback and the connection field when it
                        // runs, not when posted; if state 0 clears connection within the two
                        // seconds, the Wi-Fi step is skipped.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                BleCallback bleService = ProcessorRegistry.getInstance().getBleCallback();
                                if (bleService != null && connection != null) {
                                    bleService.configureWifi(connection.getSsid(), connection.getPassword(), 3, 4);
                                }
                            }
                        }, 2000);
                        Logger.info("BleEventReceiver", "蓝牙秤已连接");
                        break;

                    case 2:
                        if (callback != null && devices.get(connectionAddress) != null) {
                            callback.onScanned(devices.get(connectionAddress));
                        }
                        Logger.info("BleEventReceiver", "蓝牙秤正在连接");
                        break;

                    case 3:
                        if (callback != null && devices.get(connectionAddress) != null) {
                            callback.onDisconnecting(devices.get(connectionAddress));
                        }
                        Logger.info("BleEventReceiver", "蓝牙秤正在断开连接");
                        break;

                    // Handled like state 3 but without a log line.
                    case -1:
                        if (callback != null && devices.get(connectionAddress) != null) {
                            callback.onDisconnecting(devices.get(connectionAddress));
                        }
                        break;

                    case 0:
                        if (callback != null && devices.get(connectionAddress) != null) {
                            callback.onError(devices.get(connectionAddress));
                            // Cleared only when a callback is set and the device is registered;
                            // otherwise the old credentials stay and are sent again on the next
                            // connection.
                            connection = null;
                        }
                        Logger.info("BleEventReceiver", "蓝牙秤已断开连接");
                        break;
                }
                break;

            // 蓝牙错误回调
            case "com.qingniu.ble.BROADCAST_ERROR":
                // A missing code defaults to 0 and is still passed to onProgress unchanged.
                int errorCode = intent.getIntExtra("com.qingniu.ble.EXTRA_ERROR_CODE", 0);
                String message = intent.getStringExtra("com.qingniu.ble.EXTRA_ERROR_MESSAGE");
                String addr = intent.getStringExtra("com.qingniu.ble.EXTRA_DEVICE_ADDRESS");
                Logger.info("BleEventReceiver", "出现蓝牙错误: " + errorCode + ";msg:" + message);
                if (callback != null && devices.get(addr) != null) {
                    callback.onProgress(devices.get(addr), errorCode);
                }
                break;

            default:
                break;
        }
    }
}
