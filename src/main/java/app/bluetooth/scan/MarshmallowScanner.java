/*
 * Runs the same BluetoothLeScanner flow as the API 21 scanner: registry filters become platform
 * ScanFilter objects and scanning uses low-latency mode. Each result is parsed on the callback
 * thread, then delivered to the listener through a runnable posted to handler. The listener field
 * is set before the scan starts and cleared after it stops, and each posted runnable reads it only
 * when it runs.
 */
package app.bluetooth.scan;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanSettings;
import android.content.Context;

import common.log.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * 蓝牙扫描：23及以上用这个
 */
@TargetApi(23)
public class MarshmallowScanner extends ScanManager {
    private ScanListener listener;

    public MarshmallowScanner(Context context) {
        super(context);
    }

    @SuppressLint("MissingPermission")
    @Override
    @TargetApi(23)
    protected void startScanInternal(ScanListener listener, boolean retry) {
        this.listener = listener;
        List<ScanFilterSpec> filters = ScanFilterRegistry.getInstance().getFilters();
        List<android.bluetooth.le.ScanFilter> scanFilters = new ArrayList<>();
        // With no registry filters the list stays empty and the platform reports every device.
        if (filters != null && !filters.isEmpty()) {
            for (ScanFilterSpec spec : filters) {
                scanFilters.add(ScanFilterFactory.toScanFilter(spec));
            }
        }
        // scanCallback is a field initializer, so it already exists here even though it is
        // declared below; stopScanInternal must pass this same instance to stop the scan.
        adapter.getBluetoothLeScanner().startScan(scanFilters, new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scanCallback);
        Logger.info("MarshmallowScanManager", "internalStartScan");
    }

    ScanCallback scanCallback = new ScanCallback() {
        @TargetApi(21)
        @Override
        public void onScanResult(int callbackType, final android.bluetooth.le.ScanResult result) {
            final ScanRecord scanRecord = ScanRecord.parse(result.getScanRecord().getBytes());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (null != listener)
                        listener.onFound(new MeasureMode(result.getDevice(), scanRecord, result.getRssi()));
                }
            });
        }
    };

    @SuppressLint("MissingPermission")
    @TargetApi(23)
    @Override
    protected void stopScanInternal() {
        Logger.info("MarshmallowScanManager", "internalStopScan");
        if (adapter != null && adapter.getBluetoothLeScanner() != null) {
            adapter.getBluetoothLeScanner().stopScan(scanCallback);
        }
        this.listener = null;
    }
}
