/*
 * Coordinates one shared BLE scan for several callers, each known by a string identifier: scanning
 * starts with the first identifier added and stops when the last is removed. The ScanManager from
 * ScanManager.create reports to scanCallback, which cancels the no-result timeout and forwards
 * each result to the static DeviceListener on a thread pool or, without one, as a local broadcast.
 * SyncConfig supplies a timeout that becomes error 6 and a restart period after which the scan
 * pauses and a retry starts it again. Errors are reported by code, drop every caller, stop the
 * scan and are broadcast.
 */
package app.bluetooth.scan;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.bluetooth.report.error.ErrorReporter;
import app.bluetooth.util.BleChecker;
import common.log.Logger;
import scale.ble.device.util.DeviceUtils;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 蓝牙扫描控制类
 */
public class ScanController {
    private final static String TAG = "c";
    /**
     * Created by the first getInstance call; the context passed then is kept and used for the
     * receiver and broadcasts, and contexts passed later are ignored.
     */
    private static ScanController instance = null;
    private Context context;
    private boolean scanning = false;
    private Set<String> listeners = new HashSet<>();
    private ScanManager scanManager;
    /**
     * Static flags for the current session: any result sets foundAny, a known scale sets
     * foundTarget, and addListener and removeListener reset both.
     */
    private static boolean foundTarget = false;
    private static boolean foundAny = false;
    /**
     * Holds the retry value of the last startScan that actually started scanning; the retry
     * runnable and the state receiver restart with it.
     */
    private boolean retryFlag = false;

    private static volatile DeviceListener listener;
    private final ExecutorService executor = Executors.newFixedThreadPool(10);
    private Handler handler;
    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    // Turning Bluetooth off sets scanning false so the startScan guard does not
                    // block a later start; when Bluetooth comes back on with callers waiting,
                    // startScan runs 1500 ms later.
                    if (BleChecker.isBluetoothEnabled(ScanController.this.context) && !listeners.isEmpty()) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Uses retryFlag, the retry value of the last scan started.
                                startScan(retryFlag);
                            }
                        }, 1500);
                    } else {
                        scanning = false;
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 获取扫描对象
     */
    public static ScanController getInstance(Context context) {
        if (instance == null)
            instance = new ScanController(context);
        return instance;
    }

    public static void setListener(DeviceListener listener) {
        ScanController.listener = listener;
    }

    private ScanController(Context context) {
        this.context = context;
        scanManager = ScanManager.create(context);
        handler = new Handler(Looper.getMainLooper());
        context.registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    /**
     * 移除监听器
     */
    public void removeListener(String classIdentify) {
        try {
            // foundAny is set by any result but foundTarget only by a target device, so this
            // reports a scan that saw devices yet never the target.
            if(foundAny && !foundTarget){
                ErrorReporter.report(context, 1211);
            }
            foundTarget = false;
            foundAny = false;
            // The scan stops only when the identifier was registered and removing it empties the
            // set; an unknown identifier changes nothing except resetting the flags.
            if (listeners.remove(classIdentify) && listeners.size() == 0) {
                stopScan();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 添加监听器
     */
    public void addListener(String classIdentify, boolean retry) {
        foundTarget = false;
        foundAny = false;
        boolean isNew = listeners.add(classIdentify);
        Logger.info(TAG, "广播启动扫描：" + classIdentify + " --isNew：" + isNew + " --listener.size: " + listeners.size() + " --isScanning: " + scanning);
        // Example: adding A to an empty set gives size 1 and starts a scan, and adding B makes
        // size 2 and starts nothing. If a restart left scanning false and A is added again, isNew
        // is false but !scanning holds with size 1, so the scan starts.
        if ((isNew || !scanning) && listeners.size() == 1) {
            startScan(retry);
        }
    }

    /**
     * 开始扫描，开始后会定时执行timeoutRunnable，蓝牙未开启会回调scanCallback#onError()
     */
    private void startScan(boolean retry) {
        if (!BleChecker.isBluetoothEnabled(context)) {
            // 蓝牙未开启
            scanCallback.onError(1);
            return;
        }
        // The guard keeps a second start from reaching scanManager while a scan runs; an empty
        // caller set also starts nothing.
        if (!scanning && !listeners.isEmpty()) {
            scanning = true;
            retryFlag = retry;
            //调用api，开始扫描
            scanManager.startScan(scanCallback, retry);
            SyncConfig config = SyncManager.getInstance().getConfig();
            if (config == null) {
                config = SyncConfig.defaults().build();
            }
            // A zero or negative timeout disables it; the first result of any kind cancels it in
            // onFound.
            if (config.getTimeoutMillis() > 0) {
                handler.postDelayed(timeoutRunnable, config.getTimeoutMillis());
            }

            //移除重启和重试的callback
            handler.removeCallbacks(restartRunnable);
            handler.removeCallbacks(retryRunnable);
            if (config.getRestartMillis() > 0) {
                handler.postDelayed(restartRunnable, config.getRestartMillis());
            }
        }
    }

    /**
     * 停止扫描
     */
    private void stopScan() {
        handler.removeCallbacks(timeoutRunnable);
        handler.removeCallbacks(restartRunnable);
        handler.removeCallbacks(retryRunnable);
        scanManager.stopScan(scanCallback);
        scanning = false;
        // This also clears the static DeviceListener, so results from a later scan go out as
        // broadcasts until setListener is called again.
        listener = null;
    }


    private ScanListener scanCallback = new ScanListener() {
        @Override
        public void onFound(final MeasureMode result) {
            Logger.info(TAG, "扫描到设备" + result);
            if (!foundTarget && DeviceUtils.isKnownScale(result)) {
                foundTarget = true;
            }
            foundAny = true;
            handler.removeCallbacks(timeoutRunnable);
            if (listener != null) {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Read once and checked again because stopScan may clear the listener
                        // before the task runs.
                        DeviceListener current = listener;
                        if (current != null) {
                            current.onDeviceFound(result);
                        }
                    }
                });

            } else {
                Intent intent = new Intent("action_device_appear");
                // This putExtra overload needs MeasureMode to be Parcelable or Serializable.
                intent.putExtra("extra_device_appear",result);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        }

        @Override
        public void onError(int code) {
            Logger.info(TAG, "扫描失败:" + code);
            // Codes 2 and 4 both report 1203; any code not listed reports nothing but still takes
            // the stop and broadcast path below.
            switch (code) {
                case 1: // 蓝牙未开启
                    ErrorReporter.report(context, 1200);
                    break;
                case 2:
                    ErrorReporter.report(context, 1203);
                    break;
                case 4:
                    ErrorReporter.report(context, 1203);
                    break;
                case 5:
                    ErrorReporter.report(context, 1202);
                    break;
                case 6: // 扫描超时
                    ErrorReporter.report(context, 1210);
                    break;
                case 7:
                    ErrorReporter.report(context, 1201);
                    break;
            }
            // Clearing callers before stopping keeps the state receiver, which checks for waiting
            // callers, from restarting the scan.
            listeners.clear();
            stopScan();

            Intent intent = new Intent("action_scan_fail");
            intent.putExtra("extra_scan_fail_type",code);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }

    };
    /**
     * Stops the platform scan without dropping callers or clearing the listener, and sets scanning
     * false so that startScan's guard lets retryRunnable start again. With restartMillis 30000 and
     * retryMillis 2000, scanning runs 30 s, pauses 2 s and resumes. With no positive retry period
     * the scan stays stopped.
     */
    private Runnable restartRunnable = new Runnable() {
        @Override
        public void run() {
            Logger.info(TAG, "重启扫描");
            scanManager.stopScan(scanCallback);
            scanning = false;
            SyncConfig config = SyncManager.getInstance().getConfig();
            if (config == null) {
                config = SyncConfig.defaults().build();
            }
            if (config.getRetryMillis() > 0) {
                handler.postDelayed(retryRunnable, config.getRetryMillis());
            }
        }
    };
    private Runnable retryRunnable = new Runnable() {
        @Override
        public void run() {
            startScan(retryFlag);
        }
    };
    /**
     * Runs only if no result cancelled it after startScan posted it, and goes through onError with
     * code 6, ending the session.
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            Logger.info(TAG, "不能扫描到任何设备");
            if (scanCallback != null) {
                scanCallback.onError(6);
            }
        }
    };

    /**
     * 监听扫描结果的回调
     */
    public interface DeviceListener {
        void onDeviceFound(MeasureMode result);
    }
}
