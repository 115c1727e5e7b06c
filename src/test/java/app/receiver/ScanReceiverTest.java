/*
 * Tests ScanReceiver, which turns the scan's local broadcasts into ProtocolCallback calls. A scan
 * is started and stopped through PrefStore, scale advertisements are injected with
 * ScaleAdvertising, and every callback is written as a word into one event list that the tests
 * compare whole. The words follow what each callback means in the scan, so onStop records "start"
 * and onReady records "stop". Each test resets the scanner first. Afterwards it unregisters the
 * receiver and clears the shared filter registry, so filters do not leak into the next test.
 */
package app.receiver;

import static app.bluetooth.scan.ScaleAdvertising.advertise;
import static app.bluetooth.scan.ScaleAdvertising.record;
import static app.bluetooth.scan.ScaleAdvertising.weight;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.bluetooth.scan.PrefStore;
import app.bluetooth.scan.ScaleAdvertising;
import app.bluetooth.scan.ScanFilterRegistry;
import app.bluetooth.scan.ScanFilterSpec;
import app.callback.ProtocolCallback;
import app.config.SdkConfig;
import app.scale.receiver.BroadcastDevice;
import app.scale.receiver.DeviceConfig;
import app.scale.receiver.MeasureRecord;
import app.scale.receiver.ScaleDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScanReceiverTest {
    /**
     * The scan id is given to PrefStore.startScan and stopScan, and to the extra of the start
     * intent built by hand.
     */
    private static final String ID = "qn-sdk-scan";
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private ScanReceiver receiver;
    private DeviceConfig config;
    private BroadcastDevice broadcast;

    private final ProtocolCallback callback = new ProtocolCallback() {
        public void onReady() { events.add("stop"); }
        public void onDataParsed(MeasureRecord data) { events.add("record"); }
        public void onStop() { events.add("start"); }
        public void onUpdate(ScaleDevice d) { events.add(d.getMac() + " " + d.getMaxWeight() + " " + d.getBluetoothName()); }
        public void onBroadcast(BroadcastDevice d) { events.add("broadcast " + d.weight); broadcast = d; }
        public void onCode(int code) { events.add("code " + code); }
    };

    @Before
    public void setUp() throws Exception {
        ScaleAdvertising.resetScanner();
    }

    /**
     * Installs a DeviceConfig with the given sample rate in SdkConfig before the receiver exists
     * and registers the receiver for the four scan actions. It then starts the scan and runs the
     * looper once, so the start is delivered.
     */
    private void register(int sampleRate) {
        config = new DeviceConfig();
        config.setSampleRate(sampleRate);
        SdkConfig.getInstance().setConfig(config);
        receiver = new ScanReceiver(callback, new Handler(Looper.getMainLooper()), context);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"action_device_appear", "action_start_scan", "action_stop_scan", "action_scan_fail"}) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        PrefStore.startScan(context, ID, true);
        idle(0);
    }

    private static void idle(long millis) {
        // Advances the main looper clock by the given time and runs every task that falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        ScanFilterRegistry.getInstance().getFilters().clear();
    }

    @Test
    public void scanReportsEachScaleOnceAndBroadcastWeightsUntilStopped() {
        register(0);
        byte[] userScale = record("QN-Scale", 131, 0x0334, 0x02, 0x42, 0, 0, 0);
        advertise("AA:BB:CC:DD:EE:01", "QN-Scale", userScale);
        // The same scale is advertised twice but reported once.
        advertise("AA:BB:CC:DD:EE:01", "QN-Scale", userScale);
        // A different name with the same record is never reported.
        advertise("AA:BB:CC:DD:EE:02", "SEB-Scale", record("SEB-Scale", 131, 0x0334, 0x02, 0x42, 0, 0, 0));
        // The broadcast scale carrying weight 65.4 gives both a broadcast event and an update, in
        // that order.
        advertise("AA:BB:CC:DD:EE:03", "QN-BS", record("QN-BS", 120, 0x0334, 0, weight(65.4, 1, 1, 500, 3)));
        PrefStore.stopScan(context, ID);
        idle(0);
        assertEquals(Arrays.asList("start", "AA:BB:CC:DD:EE:01 140 QN-Scale", "broadcast 65.4",
                "AA:BB:CC:DD:EE:03 120 QN-BS", "stop"), events);
        // The broadcast's unit goes into the config already set, and a parcel keeps the reading.
        assertSame(config, SdkConfig.getInstance().getConfig());
        Parcel parcel = Parcel.obtain();
        broadcast.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // Reading back from the parcel restores 500, the fourth argument given to weight().
        assertEquals(500, BroadcastDevice.CREATOR.createFromParcel(parcel).resistanceValue);
    }

    @Test
    public void scanStartsWithAnAddressOnlyFilterAndWithoutAConfig() {
        ScanFilterSpec spec = new ScanFilterSpec();
        spec.deviceAddress = "AA:BB:CC:DD:EE:01";
        // This filter holds only an address.
        ScanFilterRegistry.getInstance().getFilters().add(spec);
        register(0);
        advertise("AA:BB:CC:DD:EE:01", "QN-Scale", record("QN-Scale", 131, 0x0334, 0x02, 0x42, 0, 0, 0));
        // With no config, a second receiver handling a start intent by hand still reports a start,
        // the last event.
        SdkConfig.getInstance().setConfig(null);
        new ScanReceiver(callback, new Handler(Looper.getMainLooper()), context)
                .onReceive(context, new Intent("action_start_scan").putExtra("extra_scan_id", ID));
        assertEquals(Arrays.asList("start", "AA:BB:CC:DD:EE:01 140 QN-Scale", "start"), events);
    }

    @Test
    public void timeoutEndsScanWithoutCodeButBluetoothOffReportsOne() {
        register(0);
        // After 30 s the scan has ended without a stop event, so the advertisement below is not
        // reported.
        idle(30_000);
        advertise("AA:BB:CC:DD:EE:01", "QN-Scale", record("QN-Scale", 131, 0x0334, 0, 0x42, 0, 0, 0));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        PrefStore.startScan(context, ID, true);
        idle(0);
        // With Bluetooth off, a new start still reports "start" and then code 1.
        assertEquals(Arrays.asList("start", "start", "code 1"), events);
    }

    @Test
    public void shortSampleRateStopsScanAfter3000Millis() {
        // A sample rate of 1500 ends the scan at exactly 3000 ms: there is no stop at 2999 ms, and
        // one at 3000 ms.
        register(1500);
        idle(2999);
        assertEquals(Arrays.asList("start"), events);
        idle(1);
        assertEquals(Arrays.asList("start", "stop"), events);
    }
}
