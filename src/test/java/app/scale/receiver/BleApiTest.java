/*
 * Tests BleApi as a caller would. It covers init failing on licence checks, argument checks in
 * createUser, refusals in connectWspDevice, stopping discovery, and a full WSP scale session with
 * measurement, disconnect and Wi-Fi setup. setUp clears the static instances of BleApi,
 * ScaleWspBleServiceManager and ScaleVaManager and resets sdkInitialized, so each test starts
 * fresh. Result codes pass through the ErrorCallback into codes. Listener callbacks are written
 * into events as short words, which the tests search or count.
 */
package app.scale.receiver;

import static ble.core.gatt.base.SimulatedScale.uuid;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.bluetooth.scan.ScaleAdvertising;
import app.callback.DeviceCallback;
import app.callback.DeviceEventListener;
import app.callback.ErrorCallback;
import app.callback.ProtocolCallback;
import app.constant.BodyGoal;
import app.constant.BodyShape;
import app.constant.ResultCode;
import app.scale.va.ScaleVaManager;
import app.util.DateUtil;
import ble.core.gatt.base.SimulatedScale;
import scale.ble.ScaleWspBleServiceManager;
import scale.ble.protocol.CommandBuilder;

/**
 * The SDK surface as the plugin uses it. The tests past the init one begin behind the licence
 * check by setting sdkInitialized themselves.
 */
@RunWith(RobolectricTestRunner.class)
public class BleApiTest {
    static final String MAC = "C4:00:00:00:01:31";

    final Context context = RuntimeEnvironment.getApplication();
    final List<Integer> codes = new ArrayList<>();
    final List<String> events = new ArrayList<>();
    /**
     * Every result code lands in codes in call order, and the tests clear it before the calls they
     * check.
     */
    final ErrorCallback callback = (code, msg) -> codes.add(code);
    BleApi api;

    @Before
    public void setUp() throws Exception {
        // reset must run before getInstance, so that the null holder instance forces a new BleApi.
        reset(context);
        BleApi.sdkInitialized = false;
        api = BleApi.getInstance(context);
    }

    /** A phone with Bluetooth LE switched on, and no SDK, scan or connection left from before. */
    public static void reset(Context context) throws Exception {
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        ScaleAdvertising.resetScanner();
        // Clearing these static fields makes the next getInstance or connect build new objects.
        BleApi.InstanceHolder.instance = null;
        ScaleWspBleServiceManager.instance = null;
        ScaleVaManager.instance = null;
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * The init result arrives on the callback later, so this polls up to 500 times with 10 ms
     * sleeps and runs the main looper each round. It returns -1 if no code arrived in about 5 s.
     */
    int initWith(String appId, String path) throws Exception {
        codes.clear();
        api.initSdk(appId, path, callback);
        for (int i = 0; i < 500 && codes.isEmpty(); i++) {
            Thread.sleep(10);
            idle(0);
        }
        return codes.isEmpty() ? -1 : codes.get(0);
    }

    @Test
    public void initEndsInTheLicenceCodes() throws Exception {
        api.initSdk("app", "file:///android_asset/flutter_qn_ble.qn", null);
        // A first init with a null callback leaves connectionStateReceiver unset.
        assertNull(api.connectionStateReceiver);
        // A null appId gives the invalid app id code.
        assertEquals(ResultCode.ERROR_INVALIDATE_APP_ID.getCode(), initWith(null, "x"));
        File file = new File(context.getFilesDir(), "init.qn");
        try (FileWriter writer = new FileWriter(file)) {
            writer.write("not a packed init file");
        }
        // A file not in the packed init format gives the init file error and leaves the SDK
        // uninitialised.
        assertEquals(ResultCode.ERROR_INIT_FILE.getCode(), initWith("app", file.getAbsolutePath()));
        assertFalse(BleApi.sdkInitialized);
        // An empty appId, with the licence server refusing and no local file, matches no licence.
        initWith("", "x");
        codes.clear();
        api.fetchRemoteConfig("", callback);
        // fetchRemoteConfig with the empty appId reports only the invalid app id code.
        assertEquals(List.of(ResultCode.ERROR_INVALIDATE_APP_ID.getCode()), codes);
        assertFalse(BleApi.sdkInitialized);
    }

    ScaleUser user(String gender, Date birthday, BodyShape shape, BodyGoal goal, int index, int secret) {
        // Height 175 and the other fixed values stay the same; the cases vary gender, birthday,
        // shape, goal, index and the int after it.
        return api.createUser("u1", 175, gender, birthday, 0, shape, goal, 0.5, index, secret, callback);
    }

    @Test
    public void createUserChecksItsArguments() {
        BleApi.sdkInitialized = true;
        // The gender string is case-sensitive: "Male" is refused, while "female" passes below.
        assertNull(user("Male", DateUtil.getBirthdayForAge(30), BodyShape.SHAPE_NONE, BodyGoal.GOAL_NONE, 1, 1000));
        assertNull(user("male", DateUtil.getBirthdayForAge(-1), BodyShape.SHAPE_NONE, BodyGoal.GOAL_NONE, 1, 1000));
        // The slim shape with the lose-fat goal is refused as a pair.
        assertNull(user("male", DateUtil.getBirthdayForAge(30), BodyShape.SHAPE_SLIM, BodyGoal.GOAL_LOSE_FAT, 1, 1000));
        assertNull(user("male", DateUtil.getBirthdayForAge(30), BodyShape.SHAPE_NONE, BodyGoal.GOAL_NONE, -1, 1000));
        assertNull(user("male", DateUtil.getBirthdayForAge(30), BodyShape.SHAPE_NONE, BodyGoal.GOAL_NONE, 1, -1));
        ScaleUser user = user("female", DateUtil.getBirthdayForAge(30), BodyShape.SHAPE_NONE, BodyGoal.GOAL_NONE, 2, 1000);
        assertNotNull(user);
        // There is one code per call, in order, and the accepted user reports OK.
        assertEquals(List.of(ResultCode.ERROR_USER_GENDER.getCode(), ResultCode.ERROR_USER_BIRTHDAY.getCode(),
                ResultCode.ERROR_USER_SHAPE_GOAL_TYPE.getCode(), ResultCode.ERROR_ILLEGAL_ARGUMENT.getCode(),
                ResultCode.ERROR_ILLEGAL_ARGUMENT.getCode(), ResultCode.OK.getCode()), codes);
    }

    static ScaleDevice scale(int code) {
        ScaleDevice device = new ScaleDevice();
        device.mac = MAC;
        device.protocolType = code;
        // Max weight is 120 for code 120 and 140 otherwise. In the connect tests, code 120 is
        // refused with the device-type error and 131 passes that check.
        device.maxWeight = code == 120 ? 120 : 140;
        return device;
    }

    ScaleUserConfig config(int index, int secret, boolean register) {
        ScaleUserConfig config = new ScaleUserConfig();
        config.setRegist(register);
        // This calls createUser, which also reports a code to the shared callback.
        config.setCurUser(user("male", DateUtil.getBirthdayForAge(30), BodyShape.SHAPE_NONE, BodyGoal.GOAL_NONE, index, secret));
        return config;
    }

    void listen() {
        BleApi.sdkInitialized = true;
        api.registerBleReceivers();
        api.setDataListener(new DeviceEventListener() {
            public void onDeviceEvent(ScaleDevice device, int type) { events.add("event " + type); }
            public void onNameChanged(ScaleDevice device, String name) { events.add("sn " + name); }
            public void onInfoChanged(ScaleDevice device, ScaleEvent event) { events.add("data " + event.getItems()); }
            public void onUsersChanged(ScaleDevice device, List<StoredRecord> users) { events.add("stored"); }
            public void onWeightChanged(ScaleDevice device, double weight) { events.add("weight " + weight); }
            public void onUnitChanged(ScaleDevice device, int state) { events.add("state " + state); }
            public void onCodeChanged(ScaleDevice device, int code) { events.add("battery " + code); }
        });
        api.setBleConnectionChangeListener(new DeviceCallback() {
            public void onConnect(ScaleDevice device) { events.add("connected"); }
            public void onDisconnecting(ScaleDevice device) { events.add("disconnecting"); }
            public void onScanned(ScaleDevice device) { events.add("connecting"); }
            public void onStart(ScaleDevice device) { events.add("services"); }
            public void onProgress(ScaleDevice device, int code) { events.add("error " + code); }
            public void onFinish(ScaleDevice device) { events.add("interacting"); }
            public void onError(ScaleDevice device) { events.add("disconnected"); }
        });
    }

    @Test
    public void connectRefusesOtherScalesAndBadUsers() {
        listen();
        ScaleUserConfig known = config(2, 1000, false);
        ScaleUserConfig ninth = config(9, 1000, false);
        ScaleUserConfig badSecret = config(0, 10000, true);
        // Because config reported createUser codes, codes is cleared only after all three configs
        // exist.
        codes.clear();
        api.connectWspDevice(scale(120), known, callback);
        api.connectWspDevice(scale(131), ninth, callback);
        api.connectWspDevice(scale(131), badSecret, callback);
        // Index 9 gives the index error, and 10000 with registering set gives the secret error.
        assertEquals(List.of(ResultCode.ERROR_DEVICE_TYPE.getCode(), ResultCode.ERROR_USER_INDEX.getCode(),
                ResultCode.ERROR_USER_SECRET.getCode()), codes);
        // None of the refused connects created the WSP service manager.
        assertNull(ScaleWspBleServiceManager.instance);
    }

    @Test
    public void stopDiscoveryWhileABroadcastScaleIsHeldTakesANullCallback() {
        api.setBleDeviceDiscoveryListener(new ProtocolCallback() {
            public void onReady() { events.add("stopped"); }
            public void onDataParsed(MeasureRecord data) { }
            public void onStop() { }
            public void onUpdate(ScaleDevice device) { }
            public void onBroadcast(BroadcastDevice device) { }
            public void onCode(int code) { }
        });
        BleApi.setConnectedDevice(api, scale(120));
        // With a broadcast scale of code 120 held, a null callback still ends discovery and
        // reaches onReady, which records "stopped".
        api.stopBleDeviceDiscovery(null);
        assertEquals(List.of("stopped"), events);
    }

    /** A WSP scale with the standard services and 0xFFE0; it answers the time write. */
    public static SimulatedScale attachWsp() {
        // The helper exists only after connectWspDevice has created
        // ScaleWspBleServiceManager.instance, so this must follow the connect.
        SimulatedScale scale = SimulatedScale.attach(ScaleWspBleServiceManager.instance.helper,
                SimulatedScale.service(uuid(0x1805), uuid(0x2A2B)),
                SimulatedScale.service(uuid(0x181C), uuid(0x2A9F), uuid(0x2A8C), uuid(0x2A8E), uuid(0x2A85), uuid(0x2A80)),
                SimulatedScale.service(uuid(0x181D), uuid(0x2A9D), uuid(0x2A9E)),
                SimulatedScale.service(uuid(0x181B), uuid(0x2A9C), uuid(0x2A9B)),
                SimulatedScale.service(uuid(0xFFE0), uuid(0xFFE1), uuid(0xFFE2)));
        // Echoing the last written bytes as a 0x2A2B notification lets the session go on.
        scale.notify(uuid(0x2A2B), scale.lastWritten());
        return scale;
    }

    /**
     * Returns the first data event, or an empty string, so the contains checks fail with a message
     * instead of a null pointer.
     */
    String measurement() {
        for (String event : events) {
            if (event.startsWith("data ")) {
                return event;
            }
        }
        return "";
    }

    @Test
    public void wspScaleDeliversConnectionMeasurementAndDisconnect() {
        listen();
        ScaleDevice device = scale(131);
        device.bodyFatEnabled = true;
        ScaleUserConfig config = config(2, 1234, false);
        codes.clear();
        api.otaReceiver = new StubReceiver();
        api.connectWspDevice(device, config, callback);
        // A second data listener replaces the first, so each event still arrives once.
        listen();
        SimulatedScale scale = attachWsp();
        scale.notify(uuid(0xFFE1), CommandBuilder.buildFrame(0x19, 0x30, 1));
        scale.notify(uuid(0x2A9F), new byte[]{0x20, 0x02, 0x01});
        // 0x1B71 is 7025, which is reported as weight 70.25.
        scale.notify(uuid(0xFFE1), CommandBuilder.buildFrame(0x10, 0, 0x1B, 0x71));
        scale.notify(uuid(0x2A9D), new byte[]{0x04, (byte) 0xB0, 0x36, 0x02});
        scale.notify(uuid(0x2A9C), new byte[]{0x04, 0x02, (byte) 0xDC, 0x00, 0x02, (byte) 0x88, 0x13});
        // Only the connect's OK is in codes, so no frame produced an error code.
        assertEquals(List.of(ResultCode.OK.getCode()), codes);
        assertTrue(events.toString(), events.containsAll(List.of("connecting", "connected", "interacting", "weight 70.25", "state 9")));
        // The weight event is counted, which shows that the replaced listener does not duplicate
        // it.
        assertEquals(events.toString(), 1, java.util.Collections.frequency(events, "weight 70.25"));
        // 69.5 / 1.75² = 22.69, which shows as bmi=22.7 with the user's 175 cm.
        assertTrue(measurement(), measurement().contains("weight=69.5") && measurement().contains("bmi=22.7")
                && measurement().contains("bodyfat="));

        api.disconnectDevice(MAC, callback);
        // The disconnect answers after 200 ms: one code at 199 ms, and two at 200 ms.
        idle(199);
        assertEquals(1, codes.size());
        idle(1);
        assertEquals(List.of(ResultCode.OK.getCode(), ResultCode.OK.getCode()), codes);
        assertTrue(events.toString(), events.contains("disconnected"));
        // connectedDevice is cleared on disconnect.
        assertNull(api.connectedDevice);
    }

    @Test
    public void wifiSetupWithA16CharacterKeyReachesTheScale() {
        listen();
        ScaleDevice device = scale(131);
        // With wspSetting 1 and a WifiConfig in the user config, connecting is expected to write
        // the network frame checked below.
        device.wspSetting = 1;
        ScaleUserConfig config = config(2, 1234, false);
        WifiConfig wifi = new WifiConfig();
        wifi.setSsid("home");
        wifi.setPassword("pw");
        wifi.setServerUrl("http://s");
        config.setWifiConfig(wifi);
        config.setEncryption("0123456789abcdef");
        codes.clear();
        api.connectWspDevice(device, config, callback);
        SimulatedScale scale = attachWsp();
        idle(2000);
        assertEquals(List.of(ResultCode.OK.getCode()), codes);
        // Each field is written as its length followed by its characters: 4 for the SSID, 2 for
        // the password and 8 for the server URL. 0x40 and 0 come before the first length.
        assertEquals(java.util.Arrays.toString(CommandBuilder.buildFrame(0x40, 0, 4, 'h', 'o', 'm', 'e', 2, 'p', 'w',
                8, 'h', 't', 't', 'p', ':', '/', '/', 's')), java.util.Arrays.toString(scale.lastWritten()));
        // Two 0x15 replies, with status 1 and then 0, must yield states 10, 11 and 12; containsAll
        // does not fix their order.
        scale.notify(uuid(0xFFE1), CommandBuilder.buildFrame(0x15, 1));
        scale.notify(uuid(0xFFE1), CommandBuilder.buildFrame(0x15, 0));
        assertTrue(events.toString(), events.containsAll(List.of("state 10", "state 11", "state 12")));
    }

}
