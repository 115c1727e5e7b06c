/*
 * Scans for BLE devices through BluetoothLeScanner in low-latency mode and hands the
 * ScanFilterRegistry filters to the platform as ScanFilter objects, instead of matching them in
 * the callback. Each result's record is parsed on the callback thread, then a runnable posted to
 * handler builds the MeasureMode and passes it on. stopScanInternal stops the scan before clearing
 * the listener. Posted runnables check the listener only when they run, so results queued before a
 * stop are dropped.
 */
package app.bluetooth.scan;

import android.annotation.TargetApi;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanSettings;
import android.content.Context;

import common.log.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * 蓝牙扫描：21及以上用这个
 */
@TargetApi(21)
public class LollipopScanner extends ScanManager {
    private ScanListener listener;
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

    public LollipopScanner(Context context) {
        super(context);
    }

    @TargetApi(21)
    @Override
    protected void startScanInternal(ScanListener listener, boolean retry) {
        this.listener = listener;
        List<ScanFilterSpec> filters = ScanFilterRegistry.getInstance().getFilters();
        List<android.bluetooth.le.ScanFilter> scanFilters = new ArrayList<>();
        // An empty list means the platform applies no filtering and reports every device.
        if (filters != null && !filters.isEmpty()) {
            for (ScanFilterSpec spec : filters) {
                scanFilters.add(ScanFilterFactory.toScanFilter(spec));
            }
        }
        adapter.getBluetoothLeScanner().startScan(scanFilters, new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scanCallback);
        Logger.info("LollipopScanManager", "internalStartScan");
    }

    @TargetApi(21)
    @Override
    protected void stopScanInternal() {
        Logger.info("LollipopScanManager", "internalStopScan");
        if (adapter != null && adapter.getBluetoothLeScanner() != null && scanCallback != null) {
            // Must pass the same scanCallback instance given to startScan, since the platform
            // identifies the scan by that callback.
            adapter.getBluetoothLeScanner().stopScan(scanCallback);
        }
        this.listener = null;
    }
}
