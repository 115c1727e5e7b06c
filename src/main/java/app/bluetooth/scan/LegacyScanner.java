/*
 * Scans for BLE devices with the adapter's older startLeScan API. That API takes no filters, so
 * the callback parses each advertisement into a ScanRecord, wraps it with the device and RSSI in a
 * MeasureMode, and checks it against the ScanFilterRegistry filters itself. A null or empty filter
 * list passes every result. startScanInternal stores the listener before starting and
 * stopScanInternal clears it, so callbacks that arrive after a stop are dropped.
 */
package app.bluetooth.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import common.log.Logger;

import java.util.List;

//会过滤广播，剩下与已经设置的filter匹配的
public class LegacyScanner extends ScanManager {
    private ScanListener listener;
    // 开始和停止扫描需要使用同一个回调
    private final BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            ScanRecord record = ScanRecord.parse(scanRecord);
            if (LegacyScanner.this.listener != null) {
                MeasureMode result = new MeasureMode(device, record, rssi);
                List<ScanFilterSpec> filters = ScanFilterRegistry.getInstance().getFilters();
                if (filters == null || filters.isEmpty() || ScanFilterRegistry.getInstance().matches(filters, result))
                    LegacyScanner.this.listener.onFound(result);
            }
        }
    };

    public LegacyScanner(Context context) {
        super(context);
    }

    @Override
    protected void startScanInternal(final ScanListener listener, boolean retry) {
        this.listener = listener;
        // The short circuit yields false without calling into a null adapter; the outcome is only
        // logged, and no error reaches the listener.
        boolean result = adapter != null && adapter.startLeScan(leScanCallback);
        Logger.info("LegacyScanManager", "internalStartScan:" + result);
    }

    @Override
    protected void stopScanInternal() {
        Logger.info("LegacyScanManager", "internalStopScan:内部调用停止扫描");
        listener = null;
        if (adapter != null) {
            Logger.info("LegacyScanManager", "internalStopScan:内部停止扫描");
            //Deprecated
            adapter.stopLeScan(leScanCallback);
        }
    }

}
