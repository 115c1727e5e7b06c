/*
 * Filters scan broadcasts and reports matching scales to a ProtocolCallback. A start broadcast
 * with the SDK's scan id sets scanning, clears devices and schedules stopScanTask after a duration
 * taken from the config; device-appear broadcasts are handled only while scanning is true, and
 * stop or failure broadcasts clear the list and the timer. Each appearing device passes a chain of
 * filters and is then sent as a broadcast reading, sent as a parsed MeasureRecord, or stored in
 * devices and reported through onUpdate. The config is read once from SdkConfig in the
 * constructor, so a later setConfig is not seen by this instance.
 */
package app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import app.config.SdkConfig;
import app.scale.sdk.util.DeviceFilters;
import app.util.FileConstants;
import common.log.Logger;
import app.bluetooth.scan.MeasureMode;
import app.bluetooth.scan.PrefStore;
import app.core.protocol.parser.ScaleParser;
import scale.ble.protocol.ProtocolSession;
import scale.ble.device.util.DeviceUtils;
import scale.ble.uuid.GattUuids;
import app.callback.ProtocolCallback;
import app.scale.receiver.BroadcastDevice;
import app.scale.receiver.DeviceConfig;
import app.scale.receiver.MeasureRecord;
import app.scale.receiver.ReceiverFactory;
import app.scale.receiver.ScaleDevice;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 负责接收扫描相关的广播，在扫描的时候，如果有符合条件的设备扫描出来，则将其回调出去
 */
public class ScanReceiver extends BroadcastReceiver implements ProtocolSession {
    public ProtocolCallback listener;
    public Context context;
    public DeviceConfig config;
    public boolean scanning;
    public Handler handler;
    /**
     * Entries stay unique by MAC as long as they are added through indexOf followed by
     * upsertDevice; cleared on every start, stop and failure broadcast.
     */
    public List<ScaleDevice> devices = new CopyOnWriteArrayList<>();
    /**
     * Posted only by the start broadcast after removing any pending copy, and removed on every
     * stop path, so at most one timer is pending at a time on this handler.
     */
    public Runnable stopScanTask = new Runnable() {
        @Override
        public void run() {
            stopScan();
        }
    };

    public ScanReceiver(ProtocolCallback listener, Handler handler, Context context) {
        this.listener = listener;
        this.handler = handler;
        this.context = context;
        // A null config here disables the scan timer and drops every appearing device after
        // parsing.
        this.config = SdkConfig.getInstance().getConfig();
    }

    /**
     * Both session hooks are empty; scanning is driven entirely by the broadcasts handled in
     * onReceive.
     */
    @Override
    public void stop() {

    }

    @Override
    public void start() {

    }

    /**
     * Linear search comparing MACs with equals; -1 means absent, which upsertDevice turns into an
     * append. Each listed device must have a non-null MAC.
     */
    public final int indexOf(final ScaleDevice device) {
        for (int i = 0; i < devices.size(); i++) {
            if (devices.get(i).getMac().equals(device.getMac())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Run by the scan timer. It only leaves the shared scan and cancels the timer, keeping
     * scanning and devices as they are.
     */
    public void stopScan() {
        // Uses the same scan id that the start and stop broadcasts are matched against.
        PrefStore.stopScan(context, "qn-sdk-scan");
        handler.removeCallbacks(stopScanTask);
    }

    public final void upsertDevice(ScaleDevice device, int pos) {
        // pos must come from indexOf on the current list; -1 appends, any other index overwrites
        // that slot with the newer result.
        if (pos > -1) {
            devices.set(pos, device);
        } else {
            devices.add(device);
        }
    }

    /**
     * 判断是否为需要过滤掉的SEB设备
     *
     * @return 需要过滤时返回true
     */
    @SuppressWarnings("SimplifiableIfStatement")
    public final boolean isFilteredOut(final MeasureMode scanResult) {
        // Any device advertising this name is dropped without parsing a model.
        if ("SEB-Scale".equals(scanResult.getName())) {
            return true;
        }
        final String modelCode = ScaleParser.getModelName(scanResult);
        boolean isGattDevice = false;
        // A device counts as a GATT model when its parsed model name equals one of
        // GattUuids.modelCodes; only such models are dropped when named QN-Scale, so a QN-Scale of
        // another model passes.
        for (String model : GattUuids.modelCodes) {
            if (model.equals(modelCode)) {
                isGattDevice = true;
                break;
            }
        }
        if (isGattDevice && "QN-Scale".equals(scanResult.getName())) {
            return true;
        }
        return false;
    }

    /**
     * 处理扫描开始、停止、失败以及发现设备的广播
     *
     * @param context
     * @param intent
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        switch (action) {
            // 发现设备
            case "action_device_appear": {
                // Results are ignored unless a matching start broadcast set scanning and no stop
                // or failure broadcast has cleared it since; the timer alone leaves the flag set.
                if (!scanning) {
                    return;
                }

                final MeasureMode scanResult = intent.getParcelableExtra("extra_device_appear");
                if (scanResult == null) {
                    Logger.warn("DeviceReceiver", "mDeviceReceiver--scanResult==null");
                    return;
                }

                // Created before the filters but parsed only after they pass, so rejected results
                // never call parseDevice.
                final ScaleDevice device = ReceiverFactory.getInstance().createDevice();
                // The device must be recognized by at least one of the three checks and also be
                // allowed; otherwise the result is dropped with no log.
                boolean specificDevice = DeviceUtils.isKnownScale(scanResult) || DeviceFilters.isLegacy(scanResult) || DeviceFilters.isBroadcastConnected(scanResult);
                if (specificDevice && DeviceFilters.isAllowed(scanResult)) {
                    if (isFilteredOut(scanResult)) {
                        Logger.warn("DeviceReceiver", "SEB设备，需要过滤，不回调当前连接设备");
                        return;
                    }

                    // An empty list disables this filter; otherwise the advertised name must match
                    // an entry exactly.
                    List<String> filterNames = FileConstants.connectableNames;
                    if (filterNames.size() > 0 && !filterNames.contains(scanResult.getName())) {
                        Logger.warn("DeviceReceiver", "设备不在可连接的蓝牙名列表中 " + scanResult.getMac());
                        return;
                    }

                    if (DeviceUtils.isBroadcastPaired(scanResult)) {
                        Logger.warn("DeviceReceiver", "mDeviceReceiver一对一广播秤已被连接，不回调当前连接设备");
                        return;
                    }

                    device.parseDevice(scanResult);
                    // Looked up before the config check, but used only by the duplicate step
                    // below.
                    int pos = indexOf(device);

                    if (config == null) {
                        Logger.warn("DeviceReceiver", "mDeviceReceiver--mQNConfig==null");
                        return;
                    }

                    // 广播体重
                    if (device.getMaxWeight() == 120 && !device.isPaused()) {
                        final BroadcastDevice broadcastDevice = new BroadcastDevice();
                        broadcastDevice.handleScan(context, scanResult);
                        listener.onBroadcast(broadcastDevice);
                    }

                    // 测量完成
                    else if (device.getMaxWeight() == 130) {
                        boolean is101Protocol = device.isProtocol101();
                        final MeasureRecord record = new MeasureRecord();
                        record.setExtraFlag(is101Protocol);
                        record.loadData(scanResult, is101Protocol);
                        listener.onDataParsed(record);
                        return;
                    }

                    // 是否过滤重复蓝牙设备
                    boolean shouldUpdate;
                    // With debug on, every qualifying result is re-reported and overwrites its
                    // slot; with debug off, only the first sighting of a MAC is. Qualifying means
                    // auto-reconnect is off or the device supports unit change, so with
                    // auto-reconnect on and no unit change a device is never listed in either
                    // mode.
                    if (config.isDebugEnabled()) {
                        shouldUpdate = !config.isAutoReconnect() || device.isSupportUnitChange();
                    } else {
                        shouldUpdate = pos == -1 && (!config.isAutoReconnect() || device.isSupportUnitChange());
                    }

                    if (shouldUpdate) {
                        upsertDevice(device, pos);
                        listener.onUpdate(device);
                    }
                    Logger.warn("DeviceReceiver", "扫描到的设备：" + device.getMac() + "--" + device.getBluetoothName());
                }
            }
            break;

            case "action_scan_fail":
                // A failure ends the scan state like a stop does, clearing the flag, the list and
                // the timer.
                scanning = false;
                devices.clear();
                handler.removeCallbacks(stopScanTask);
                int code = intent.getIntExtra("extra_scan_fail_type", 0);
                // A missing type extra reads as 0 and is reported; type 6 is the only one that is
                // not passed to onCode.
                if (code != 6) {
                    listener.onCode(code);
                    Logger.error("DeviceReceiver", "扫描反馈码:" + code);
                }
                break;

            case "action_start_scan":
                String scanId = intent.getStringExtra("extra_scan_id");
                // Start broadcasts without an id, or for another scan id, leave this receiver's
                // state untouched.
                if (scanId == null || !scanId.equals("qn-sdk-scan")) {
                    return;
                }
                scanning = true;
                devices.clear();
                listener.onStop();
                handler.removeCallbacks(stopScanTask);
                // The delay for postDelayed, in milliseconds, comes from getSampleRate. A missing
                // config or 0 means no timer, so the scan runs until a stop broadcast; any other
                // value below 3000, negatives included, is raised to 3000, e.g. 1500 becomes 3000,
                // while 5000 stays 5000.
                int scanTime = config == null ? 0 : config.getSampleRate();
                if (scanTime != 0 && scanTime < 3000) {
                    scanTime = 3000;
                }
                if (scanTime != 0) {
                    handler.postDelayed(stopScanTask, scanTime);
                }
                Logger.info("DeviceReceiver", "开始扫描，清除设备缓存");
                break;

            case "action_stop_scan":
                scanId = intent.getStringExtra("extra_scan_id");
                // Only a stop for this scan id clears the list, notifies onReady and cancels the
                // timer; other ids are ignored.
                if (scanId != null && scanId.equals("qn-sdk-scan")) {
                    devices.clear();
                    listener.onReady();
                    scanning = false;
                    handler.removeCallbacks(stopScanTask);
                    Logger.info("DeviceReceiver", "停止扫描，清除设备缓存");
                }
                break;
        }
    }

}
