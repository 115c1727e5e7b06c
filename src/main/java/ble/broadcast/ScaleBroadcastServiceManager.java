/*
 * Runs a measuring session for a broadcast-only scale. It listens on the local broadcast bus for
 * scan start, stop, failure and device-appearance events, feeds advertising bytes from the
 * matching MAC to a decoder, and relays decoder results to a ScaleBroadcaster callback. A lazily
 * created shared instance registers its receiver in the constructor, and release tears everything
 * down, including clearing that instance so the next getInstance starts fresh. A 5-second timer on
 * the main-thread handler is armed by scan start and re-armed by each packet, and it calls release
 * when data stops arriving.
 */
package ble.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.bluetooth.scan.MeasureMode;
import app.bluetooth.scan.PrefStore;
import app.broadcast.ScaleBroadcaster;
import app.scale.bean.ScaleDevice;
import app.scale.bean.ScaleMeasuredBean;
import app.bluetooth.report.error.ErrorReporter;
import common.log.Logger;
import scale.ble.protocol.DecoderBase;
import scale.ble.protocol.ProtocolSession;
import scale.ble.protocol.ResultListener;

import java.util.List;

public class ScaleBroadcastServiceManager implements ResultListener {

    public static final String TAG = "ScaleBroadcastServiceManager";
    public Context context;
    public Handler handler;
    public ScaleBroadcaster callback;
    public ScaleDevice device;
    public DecoderBase decoder;
    /**
     * True once the first packet starts measuring; it gates every result forwarded to callback
     * except state 5.
     */
    public boolean scanning;
    public static ScaleBroadcastServiceManager instance;

    //蓝牙开启后，在5s内没有设备建议广播，则终止服务
    public Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            release();
        }
    };

    public ProtocolSession advertiseListener = new ProtocolSession() {
        @Override
        public void start() {
            Logger.log(TAG, "stopAdvertise:onStartSuccess");
        }

        @Override
        public void stop() {
            Logger.log(TAG, "stopAdvertise:onStartFailure");
        }
    };

    public ScaleBroadcastServiceManager(Context context) {
        this.context = context;
        // Uses the main looper, so the timeout task runs on the main thread.
        this.handler = new Handler(Looper.getMainLooper());

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action_start_scan");
        intentFilter.addAction("action_stop_scan");
        intentFilter.addAction("action_scan_fail");
        intentFilter.addAction("action_device_appear");
        // Registered once per instance; release unregisters it, so a released instance no longer
        // hears any event.
        LocalBroadcastManager.getInstance(this.context).registerReceiver(receiver, intentFilter);
    }

    /**
     * Keeps the first context passed; later contexts are ignored until release clears instance.
     */
    public static ScaleBroadcastServiceManager getInstance(Context context) {
        if (instance == null) {
            instance = new ScaleBroadcastServiceManager(context);
        }
        return instance;
    }

    @Override
    public void onResultsReady(List<ScaleMeasuredBean> results) {
        if (callback != null && scanning) {
            callback.sendStoreData(results);

        }
    }

    public final void startScan() {
        // The same id is checked on incoming start and stop events, so events belonging to other
        // scans are ignored.
        PrefStore.startScan(context, "BROADCAST_SCAN_ID", true);
    }

    /**
     * On the first call only, sends state 5 and then 1 to callback before marking the session as
     * scanning.
     */
    public void startMeasuring() {
        if (!scanning && callback != null) {
            onMeasureStateChange(5);
            callback.sendMeasureState(1);
        }
        scanning = true;
    }

    public void cancelScan() {
        handler.removeCallbacks(timeoutTask);
        release();
    }

    /**
     * Parameter has been changed. Update UI accordingly if scanning.
     *
     * @param mode measuring mode
     */
    @Override
    public void onMeasureStateChange(int mode) {
        // State 5 is forwarded whenever a callback exists, even before scanning; any other state
        // also needs scanning to be true.
        if (mode == 5) {
            if (callback == null) {
                return;
            }
        } else if (!scanning) {
            return;
        } else if (callback == null) {
            return;
        }
        callback.sendMeasureState(mode);
    }

    @Override
    public void onWeightUpdate(double weight, double resistance) {
        if (callback != null && scanning) {
            callback.sendRealTimeWeight(weight, resistance);
        }
    }

    @Override
    public void onMeasureComplete(ScaleMeasuredBean scaleMeasuredBean) {
        if (callback != null && scanning) {
            callback.sendRealTimeData(scaleMeasuredBean);
        }
    }

    public void onScanFailed(String error, int errorCode) {
        if (callback != null) {
            callback.sendError(error, errorCode);
        }
        // Failure always ends the session, even when there is no callback to tell.
        release();
    }

    public void stop() {
        release();
    }

    /**
     * Order matters: state 0 is sent while callback is still set, and clearing instance last makes
     * the next getInstance build a new manager that registers a fresh receiver.
     */
    public final void release() {
        scanning = false;

        try{
            // Wrapped so that a failed unregister does not stop the rest of the teardown.
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        }catch (Exception e){
            e.printStackTrace();
        }
        PrefStore.stopScan(context, "BROADCAST_SCAN_ID");
        handler.removeCallbacks(timeoutTask);
        if (callback != null) {
            callback.sendMeasureState(0);
        }

        if(decoder != null){
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                Logger.log(TAG,"不是需要停止广播的广播秤");
            }
            decoder = null;
        }else{
            Logger.log(TAG,"mDecoder为null");
        }
        Logger.log(TAG,"广播秤测量服务结束");
        if(callback != null){
            callback = null;
        }
        instance = null;
    }

    public BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            final String action = intent.getAction();
            if (TextUtils.isEmpty(action)) {
                return;
            }
            switch (action) {
                case "action_stop_scan": {
                    final String id = intent.getStringExtra("extra_scan_id");
                    if (id == null || !id.equals("BROADCAST_SCAN_ID")) {
                        return;
                    }
                    // A stop that arrives before any packet has started measuring is ignored here;
                    // the 5-second timeout ends such a session instead.
                    if (!scanning) {
                        return;
                    }
                    cancelScan();
                }
                break;
                case "action_start_scan": {
                    final String id = intent.getStringExtra("extra_scan_id");
                    if (id == null || !id.equals("BROADCAST_SCAN_ID")) {
                        return;
                    }
                    // Arms the timeout; if no packet from the device re-arms it within 5000 ms,
                    // release runs.
                    handler.postDelayed(timeoutTask, 5000);
                }
                break;
                case "action_scan_fail": {
                    final int reason = intent.getIntExtra("extra_scan_fail_type", 0);
                    // 0 is also the default when the extra is absent, so such events are dropped.
                    if (reason == 0) {
                        return;
                    }
                    onScanFailed("扫描广播秤失败", reason);
                }
                break;
                case "action_device_appear":

                    final MeasureMode scanResult = intent.getParcelableExtra("extra_device_appear");
                    if (scanResult == null) {
                        return;
                    }
                    // Without a known device MAC nothing can be matched, so error code 1212 is
                    // reported and the session is torn down.
                    if (device == null || TextUtils.isEmpty(device.getMac())) {
                        Logger.log(TAG, "广播秤中的当前设备信息异常");
                        ErrorReporter.report(context, 1212);
                        release();
                        return;
                    }
                    if (!scanResult.getMac().equals(device.getMac())) {
                        return;
                    }
                    byte[] advdata = scanResult.getScanRecord().getBytes();
                    if (advdata != null && advdata.length > 0) {
                        // 收到数据后重新计时
                        handler.removeCallbacks(timeoutTask);
                        handler.postDelayed(timeoutTask, 5000);

                        // For devices of type 124 this packet does not call startMeasuring, so it
                        // does not set scanning.
                        if (device.getType() != 124) {
                            startMeasuring();
                        }
                        if(decoder != null){
                            // Only the raw advertising bytes are given; the first argument is
                            // passed as null.
                            decoder.send(null, advdata);
                        }
                    }
                    break;
            }
        }

    };

}
