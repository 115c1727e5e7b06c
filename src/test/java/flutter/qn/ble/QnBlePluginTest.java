/*
 * Tests reach the plugin only through helpers. call wraps a MethodChannel call and returns its
 * answer once the main looper is idle; the event sink collects every event map in order, and types
 * and last read them back. Scales become known through fake advertisements in discover, then
 * connect and are fed GATT notifications through SimulatedScale. A test therefore passes only when
 * the plugin, BleApi and the scale managers cooperate end to end. setUp resets BleApi before
 * building a new plugin, because its instance and static flags outlive a single test.
 */
package flutter.qn.ble;

import static app.bluetooth.scan.ScaleAdvertising.advertise;
import static app.bluetooth.scan.ScaleAdvertising.record;
import static ble.core.gatt.base.SimulatedScale.uuid;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.scale.receiver.BleApi;
import app.scale.receiver.BleApiTest;
import app.scale.va.ScaleVaManager;
import ble.core.gatt.base.SimulatedScale;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import scale.ble.ScaleWspBleServiceManager;
import scale.ble.protocol.CommandBuilder;
import scale.ble.uuid.GattUuids;

/**
 * The plugin as a Flutter app uses it: method calls on flutter_qn_ble, events on
 * flutter_qn_ble_event, a scale simulated through the Bluetooth shadows. The SDK starts behind
 * its licence check (the test sets sdkInitialized).
 */
@RunWith(RobolectricTestRunner.class)
public class QnBlePluginTest {
    /**
     * discover advertises WSP with type 131 and VA with type 128.
     */
    static final String WSP = "C4:00:00:00:01:31";
    static final String VA = "C4:00:00:00:01:28";

    final BinaryMessenger messenger = new BinaryMessenger();
    final List<Map<String, Object>> events = new ArrayList<>();

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BleApiTest.reset(activity);
        QnBlePlugin plugin = new QnBlePlugin();
        plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(activity.getApplicationContext(), messenger));
        plugin.onAttachedToActivity(new ActivityPluginBinding(activity));
        messenger.listen("flutter_qn_ble_event", null, new EventChannel.EventSink() {
            public void success(Object event) { events.add((Map<String, Object>) event); }
            public void error(String code, String message, Object details) { }
            public void endOfStream() { }
        });
        BleApi.sdkInitialized = true;
        BleApi.getInstance(activity).registerBleReceivers();
    }

    static BleApi api() {
        return BleApi.InstanceHolder.getInstance();
    }

    /**
     * keysAndValues alternates key and value and must have an even length; an odd count fails on
     * the missing value.
     */
    Object call(String method, Object... keysAndValues) {
        Map<String, Object> arguments = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            arguments.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        // The one-slot array lets the anonymous Result store its answer. It stays null if the
        // plugin has not replied by the time the looper is idle, and errors and missing methods
        // come back as the strings error and notImplemented.
        Object[] answer = new Object[1];
        messenger.invokeMethod("flutter_qn_ble", new MethodCall(method, arguments), new MethodChannel.Result() {
            public void success(Object result) { answer[0] = result; }
            public void error(String code, String message, Object details) { answer[0] = "error"; }
            public void notImplemented() { answer[0] = "notImplemented"; }
        });
        idle(0);
        return answer[0];
    }

    /**
     * Every connect sends the same user arguments; only the MAC and the action differ, and action
     * 1 is the one the Wi-Fi test uses.
     */
    Object connect(String mac, int action) {
        return call("connect", "mac", mac, "action", action, "userIndex", 2, "userId", "u1", "height", 175,
                "gender", 0, "birthday", 19900315, "ssid", "home", "pwd", "12345678", "serverUrl", "http://s");
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    List<String> types() {
        List<String> types = new ArrayList<>();
        for (Map<String, Object> event : events) {
            types.add((String) event.get("type"));
        }
        return types;
    }

    /**
     * Keeps overwriting as it scans, so the newest matching event wins; it returns null when no
     * event has that type.
     */
    Map<String, Object> last(String type) {
        Map<String, Object> found = null;
        for (Map<String, Object> event : events) {
            if (type.equals(event.get("type"))) {
                found = event;
            }
        }
        return found;
    }

    /**
     * Both scales must appear in a scan before connect accepts their MACs, as the refusal of an
     * unscanned MAC in the WSP test shows.
     */
    void discover() {
        assertEquals(true, call("startScan"));
        advertise(WSP, "QN-Scale", record("QN-Scale", 131, 0x0334, 0x03, 0x42, 0, 0, 0));
        advertise(VA, "QN-VA", record("QN-VA", 128, 0x0334, 0));
        assertEquals(true, call("stopScan"));
    }

    @Test
    public void initNeedsAnAppIdAndTheLicenceRefuses() throws Exception {
        BleApi.sdkInitialized = false;
        BleApi.lastResult = app.constant.ResultCode.OK;
        assertEquals(false, call("init"));
        assertEquals(true, call("init", "appId", "app"));
        // The licence result is set outside the test thread, so the loop polls lastResult for up
        // to 500 × 10 ms = 5 s.
        for (int i = 0; i < 500 && !BleApi.lastResult.equals(app.constant.ResultCode.ERROR_FIRST_DATA_FILE_URI); i++) {
            Thread.sleep(10);
        }
        assertEquals(app.constant.ResultCode.ERROR_FIRST_DATA_FILE_URI, BleApi.lastResult);
        // startScan still answers true, but the uninitialised SDK turns it into a single
        // SCAN_FAILED event carrying the ERROR_NOT_INIT_SDK code.
        assertEquals(true, call("startScan"));
        assertEquals(List.of("SCAN_FAILED"), types());
        assertEquals(app.constant.ResultCode.ERROR_NOT_INIT_SDK.getCode(), last("SCAN_FAILED").get("code"));
    }

    @Test
    public void scanReportsStartDevicesAndStop() {
        assertEquals(true, call("startScan"));
        // A second start during a scan answers false and adds no event.
        assertEquals(false, call("startScan"));
        advertise(WSP, "QN-Scale", record("QN-Scale", 131, 0x0334, 0x03, 0x42, 0, 0, 0));
        assertEquals(true, call("stopScan"));
        assertEquals(List.of("SCAN_STARTED", "DEVICE_DISCOVERED", "SCAN_STOPPED"), types());
        Map<?, ?> device = (Map<?, ?>) last("DEVICE_DISCOVERED").get("device");
        assertEquals(WSP, device.get("mac"));
        // The plugin reports type 140 for the scale advertised with 131.
        assertEquals(140, device.get("type"));
        // A destroy during a scan leaves the plugin free to scan again.
        assertEquals(true, call("startScan"));
        assertEquals(true, call("destroy"));
        assertEquals(true, call("startScan"));
    }

    @Test
    public void wspScaleConnectsMeasuresAndDisconnects() {
        discover();
        // connect refuses a MAC that no scan reported, and it refuses a second connect to a MAC
        // that already has one.
        assertEquals(false, connect("C4:00:00:00:09:99", 0));
        assertEquals(true, connect(WSP, 0));
        assertEquals(false, connect(WSP, 0));
        SimulatedScale scale = BleApiTest.attachWsp();
        scale.notify(uuid(0xFFE1), CommandBuilder.buildFrame(0x19, 0x30, 1));
        // The visitor (index 170, secret 9999) gets consent; its user data follows.
        scale.notify(uuid(0x2A9F), new byte[]{0x20, 0x02, 0x01});
        // 0x1B71 is 7025, which arrives as the 70.25 kg checked below.
        scale.notify(uuid(0xFFE1), CommandBuilder.buildFrame(0x10, 0, 0x1B, 0x71));
        // The last byte, 0xAA = 170, is the visitor index from the comment above, in the place
        // where UserScaleManagerTest puts user index 3.
        scale.notify(uuid(0x2A9D), new byte[]{0x04, (byte) 0xB0, 0x36, (byte) 0xAA});
        scale.notify(uuid(0x2A9C), new byte[]{0x04, 0x02, (byte) 0xDC, 0x00, (byte) 0xAA, (byte) 0x88, 0x13});
        assertTrue(types().toString(), types().containsAll(List.of("CONNECTING", "CONNECTED", "START_INTERACTING",
                "UNSTEADY_WEIGHT", "SCALE_DATA")));
        assertEquals(70.25, last("UNSTEADY_WEIGHT").get("weight"));
        assertTrue(last("SCALE_DATA").get("data").toString().contains("bmi"));

        assertEquals(true, call("disconnect", "mac", WSP));
        // The disconnect finishes through posted work, so 200 ms of looper time pass before
        // DISCONNECTED is expected.
        idle(200);
        assertTrue(types().contains("DISCONNECTED"));
        // Once the scale has been disconnected, a disconnect without a MAC answers false.
        assertEquals(false, call("disconnect"));
        assertEquals(true, call("destroy"));
        assertNull(api().discoveryReceiver);
        assertNull(api().dataReceiver);
        // An unknown method reaches the notImplemented branch of call.
        assertEquals("notImplemented", call("getVersion"));
    }

    @Test
    public void vaScaleConnectsAndMeasures() {
        discover();
        assertEquals(true, connect(VA, 0));
        // The VA manager's bleWriter is the GATT side here; it is offered service FFF0, and its
        // frames arrive on FFF1.
        SimulatedScale scale = SimulatedScale.attach(ScaleVaManager.instance.bleWriter,
                SimulatedScale.service(GattUuids.serviceFff0, GattUuids.characteristicFff1, GattUuids.characteristicFff2));
        for (int[] frame : new int[][]{{0x12, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {0x14, 1, 0, 0, 1},
                {0x21, 1, 1}, {0xA1, 2, 2, 1}, {0x10, 1, 0, 0, 0x02, 0x71},
                {0x10, 1, 0, 2, 0x02, 0x71, 0x01, 0xF4, 0x01, 0xF4, 0, 0}}) {
            // The first two numbers of each row become the first two arguments of buildFrame, and
            // the rest become its values.
            int[] values = java.util.Arrays.copyOfRange(frame, 2, frame.length);
            scale.notify(GattUuids.characteristicFff1, CommandBuilder.buildFrame(frame[0], frame[1], values));
        }
        idle(200);
        assertTrue(types().toString(), types().containsAll(List.of("CONNECTING", "CONNECTED", "START_INTERACTING",
                "UNSTEADY_WEIGHT", "SCALE_DATA")));
        assertTrue(last("SCALE_DATA").get("data").toString().contains("bodyfat"));
        assertEquals(true, call("disconnect", "mac", VA));
        idle(200);
        assertTrue(types().contains("DISCONNECTED"));
    }

    @Test
    public void wifiConnectStopsAtTheKeyCheck() {
        discover();
        assertEquals(true, connect(WSP, 1));
        // Action 1 is accepted on the channel but creates no WSP manager; the refusal shows only
        // as the ERROR_ILLEGAL_ARGUMENT code in the QnBleHandler log.
        assertEquals(null, ScaleWspBleServiceManager.instance);
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("QnBleHandler")) {
            logged |= item.msg.contains("connectUserScaleDevice code" + app.constant.ResultCode.ERROR_ILLEGAL_ARGUMENT.getCode());
        }
        assertTrue(logged);
        // The refused request leaves the plugin free to connect again.
        assertEquals(true, connect(WSP, 0));
    }
}
