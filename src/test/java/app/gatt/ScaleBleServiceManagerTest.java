/*
 * Runs ScaleBleServiceManager against a simulated scale. Each test builds a ScaleDevice and a
 * user, connects, and attaches services to the manager's command handler. It then pushes
 * notification frames and checks two outputs: the last bytes written back to the scale, and the
 * local broadcasts collected in setUp. Delayed work, such as the measurement report and the Wi-Fi
 * steps, is released by idling the main looper. The manager comes from getInstance and tearDown
 * releases it, so every test must call connect before tearDown runs.
 */
package app.gatt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import app.broadcast.ScaleBroadcaster;
import app.receiver.BleEventReceiver;
import app.scale.bean.ScaleDevice;
import app.scale.bean.ScaleMeasuredBean;
import app.scale.bean.UserInfo;
import app.scale.receiver.WifiConfig;
import app.sdk.scale.registry.ProcessorRegistry;
import app.util.DateUtil;
import ble.core.gatt.base.SimulatedScale;
import com.qingniu.scale.model.BleScaleData;
import scale.ble.uuid.GattUuids;

/**
 * A standard scale driven through ScaleBleServiceManager, the decoder picked by device type, and
 * a scale played through the Bluetooth shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class ScaleBleServiceManagerTest {

    static final String MAC = "C4:00:00:00:00:08";
    /**
     * Every broadcast action and extra name used here starts with this prefix, and sent and the
     * extra lookups prepend it.
     */
    static final String C = "com.qingniu.scale.constant.";

    Context context;
    ScaleBleServiceManager manager;
    /**
     * The receiver registered in setUp fills this list in arrival order; it is never cleared,
     * because JUnit builds a fresh test instance for each test.
     */
    final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The connection-state action is a full name of its own, without the prefix C.
        IntentFilter filter = new IntentFilter("com.qingniu.ble.BROADCAST_CONNECTION_STATE");
        for (String action : new String[]{"BROADCAST_GET_REAL_TIME_WEIGHT", "BROADCAST_GET_REAL_TIME_DATA",
                "BROADCAST_GET_BATTERY_DATA", "BROADCAST_GET_STABLE_WEIGHT", "BROADCAST_GET_OTA_PROGRESS"}) {
            filter.addAction(C + action);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        manager.release();
    }

    /** Sets a scale of the given type and a 170 cm, 30 year old man, connects and offers the services. */
    SimulatedScale connect(int type, byte[] firmware, BluetoothGattService... services) {
        ScaleDevice device = new ScaleDevice();
        device.setMac(MAC);
        device.setType(type);
        device.firmwareData = firmware;
        UserInfo user = new UserInfo();
        user.setGender(1);
        user.setHeight(170);
        user.setBirthday(DateUtil.getBirthdayForAge(30));
        // The fields are set directly on the shared instance before connectDevice, so the device
        // type and user are in place when the first frames arrive.
        manager = ScaleBleServiceManager.getInstance(context);
        manager.scaleModel = device;
        manager.settings = user;
        // The tests read this callback's output as the local broadcasts collected in setUp.
        manager.callback = new ScaleBroadcaster(MAC, context);
        manager.connectDevice(MAC);
        // Services attach to the manager's command handler, after connectDevice has started the
        // connection.
        return SimulatedScale.attach(manager.commandHandler, services);
    }

    /**
     * FFF1 is the characteristic every test in this class notifies on.
     */
    static BluetoothGattService fff0() {
        return SimulatedScale.service(GattUuids.serviceFff0, GattUuids.characteristicFff1, GattUuids.characteristicFff2);
    }

    /**
     * Lets frames be written with unsigned values such as 0xF4; the cast keeps only the low 8
     * bits, so 0xEA becomes -22.
     */
    static byte[] bytes(int... values) {
        byte[] data = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            data[i] = (byte) values[i];
        }
        return data;
    }

    /** Frame 0x12 of a scale of device type 0x20; bit 0 of byte 10 selects the weight divisor 100. */
    static byte[] capabilities(int byte10) {
        // Byte 1 holds the frame length, 15. Every frame in this class carries its length in its
        // second byte.
        return bytes(0x12, 15, 0x20, 0, 0, 0, 0, 0, 0, 30, byte10, 2, 0, 0, 0);
    }

    /**
     * Filters the collected broadcasts by action and keeps arrival order, so get(0) is the first
     * one sent.
     */
    List<Intent> sent(String action) {
        return broadcasts.stream().filter(i -> i.getAction().equals(C + action)).collect(Collectors.toList());
    }

    static void idle(long millis) {
        // Runs the main-looper tasks that fall due within the given time; this releases delayed
        // steps such as the measurement report.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    @Test
    public void weighingReachesRealTimeWeightBatteryAndFinalMeasurement() {
        // The battery level value 87 is what the battery broadcast must later carry.
        BluetoothGattService battery = SimulatedScale.service(GattUuids.serviceBattery, GattUuids.characteristicBatteryLevel);
        battery.getCharacteristic(GattUuids.characteristicBatteryLevel).setValue(bytes(87));
        SimulatedScale scale = connect(0, null, fff0(), battery);

        // The capabilities frame comes first because the weight divisor for the later frames
        // depends on it.
        scale.notify(GattUuids.characteristicFff1, capabilities(1));
        // Bytes 3 and 4 are the weight, high byte first: 0x185B is 6235, which over divisor 100 is
        // 62.35. Byte 5 is 0 here, where the final frame carries 1.
        scale.notify(GattUuids.characteristicFff1, bytes(0x10, 10, 0x20, 0x18, 0x5B, 0, 0, 0, 0, 0));
        assertEquals(62.35, sent("BROADCAST_GET_REAL_TIME_WEIGHT").get(0).getDoubleExtra(C + "EXTRA_WEIGHT", 0), 1e-9);
        assertEquals(87, sent("BROADCAST_GET_BATTERY_DATA").get(0).getIntExtra(C + "EXTRA_BATTERY_DATA", 0));

        // Final frame: impedances 500 and 520; the scale gets the 0x1F acknowledgement.
        scale.notify(GattUuids.characteristicFff1, bytes(0x10, 10, 0x20, 0x18, 0x5B, 1, 0x01, 0xF4, 0x02, 0x08));
        // The acknowledgement is checked before any idling, so it is written at once. Its last
        // byte 0x54 is 31+5+32+16 = 84, the low byte of the sum of the bytes before it.
        assertArrayEquals(bytes(0x1F, 5, 0x20, 0x10, 0x54), scale.lastWritten());
        // The measurement broadcast is delayed, and 200 ms of looper time releases it.
        idle(200);
        BleScaleData data = ((ScaleMeasuredBean) sent("BROADCAST_GET_REAL_TIME_DATA").get(0)
                .getParcelableExtra(C + "EXTRA_MEASURED_DATA")).getData();
        // 62.35 / 1.70² = 21.57, which rounds to 21.6.
        assertEquals(21.6, data.getBmi(), 1e-9);
        assertTrue(data.getBodyfat() > 5 && data.getBodyfat() < 40);
        // The stable weight equals the live weight because the final frame carries the same raw
        // value 0x185B.
        assertEquals(62.35, sent("BROADCAST_GET_STABLE_WEIGHT").get(0).getDoubleExtra(C + "STABLE_WEIGHT", 0), 1e-9);
    }

    @Test
    public void finalFrameDropsImpedancesOf60000AndUsesTheDivisorOfBit0() {
        SimulatedScale scale = connect(0, null, fff0());
        // A byte10 of 0 leaves bit 0 clear, so the divisor is 10 rather than 100.
        scale.notify(GattUuids.characteristicFff1, capabilities(0));
        // Raw weight 625 over divisor 10; impedance 60000 (0xEA60) is read as 0, 59999 is kept.
        scale.notify(GattUuids.characteristicFff1, bytes(0x10, 10, 0x20, 0x02, 0x71, 1, 0xEA, 0x60, 0xEA, 0x5F));
        idle(200);
        BleScaleData data = ((ScaleMeasuredBean) sent("BROADCAST_GET_REAL_TIME_DATA").get(0)
                .getParcelableExtra(C + "EXTRA_MEASURED_DATA")).getData();
        assertEquals(62.5, data.getWeight(), 1e-9);
        // Resistance50 takes the first impedance and Resistance500 the second.
        assertEquals(0, data.getResistance50());
        assertEquals(59999, data.getResistance500());
        // With the first impedance read as 0, body fat is expected to be exactly 0.
        assertEquals(0, data.getBodyfat(), 0);
    }

    @Test
    public void finalFrameOf15BytesStillReportsTheMeasurement() {
        SimulatedScale scale = connect(0, null, fff0());
        scale.notify(GattUuids.characteristicFff1, capabilities(1));
        // This is the final frame from the first test, with five zero bytes appended and the
        // length byte set to 15. The extra bytes must not stop the report.
        scale.notify(GattUuids.characteristicFff1, bytes(0x10, 15, 0x20, 0x18, 0x5B, 1, 0x01, 0xF4, 0x02, 0x08, 0, 0, 0, 0, 0));
        idle(200);
        assertEquals(1, sent("BROADCAST_GET_REAL_TIME_DATA").size());
    }

    @Test
    public void typeOneFrame16PhasesAreLiveImpedanceAndFinal() {
        // Type 1 gets no capabilities frame, yet its weights use divisor 10 from the start: 0x0271
        // is 625, which gives 62.5.
        SimulatedScale scale = connect(1, null, fff0());
        // Phase 0: live weight only.
        scale.notify(GattUuids.characteristicFff1, bytes(0x10, 9, 0x05, 0x02, 0x71, 0, 0, 0, 0));
        assertEquals(62.5, sent("BROADCAST_GET_REAL_TIME_WEIGHT").get(0).getDoubleExtra(C + "EXTRA_WEIGHT", 0), 1e-9);
        assertTrue(sent("BROADCAST_GET_STABLE_WEIGHT").isEmpty());

        // Phase 1: impedance 500; the acknowledgement, then the user frame 17 (170 cm, 30, male).
        scale.notify(GattUuids.characteristicFff1, bytes(0x10, 9, 0x05, 0x02, 0x71, 1, 0x01, 0xF4, 0));
        // Bytes 3 to 5 carry the 170 cm, age 30 and gender 1 set in connect. The last byte 0xE3 is
        // the sum of the others: 17+8+0+170+30+1+1 = 227.
        assertArrayEquals(bytes(17, 8, 0, 170, 30, 1, 1, 0xE3), scale.lastWritten());
        // For type 1, the stable weight is broadcast at phase 1, before the final phase.
        assertEquals(1, sent("BROADCAST_GET_STABLE_WEIGHT").size());

        // Phase 2: acknowledged each time, the measurement is reported once.
        scale.notify(GattUuids.characteristicFff1, bytes(0x10, 9, 0x05, 0x02, 0x71, 2, 0, 0, 0));
        scale.notify(GattUuids.characteristicFff1, bytes(0x10, 9, 0x05, 0x02, 0x71, 2, 0, 0, 0));
        // The checksum 52 is 31+5+0+16.
        assertArrayEquals(bytes(31, 5, 0, 16, 52), scale.lastWritten());
        List<Intent> results = sent("BROADCAST_GET_REAL_TIME_DATA");
        // Two phase-2 frames still give only one measurement broadcast.
        assertEquals(1, results.size());
        // Resistance50 keeps the phase-1 impedance 0x01F4 = 500, even though the phase-2 frames
        // carry zeros.
        assertEquals(500, ((ScaleMeasuredBean) results.get(0).getParcelableExtra(C + "EXTRA_MEASURED_DATA"))
                .getData().getResistance50());
    }

    @Test
    public void wifiScaleGetsCredentialsAfterConnectingAndReportsTheResult() {
        BleEventReceiver receiver = new BleEventReceiver();
        app.scale.receiver.ScaleDevice known = new app.scale.receiver.ScaleDevice();
        known.mac = MAC;
        receiver.setDevice(known);
        // The receiver holds the network to send; it is registered for connection-state broadcasts
        // before connect.
        receiver.connection = new WifiConfig().setPassword("secret-pw");
        receiver.connection.ssid = "home";
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver,
                new IntentFilter("com.qingniu.ble.BROADCAST_CONNECTION_STATE"));
        SimulatedScale scale = connect(130, null, fff0());

        // Two seconds of looper time lets the connection settle and the first setup frame go out.
        idle(2000);
        // The start command 96 ends with checksum 101 = 96+4+1.
        assertArrayEquals(bytes(96, 4, 1, 101), scale.lastWritten());
        // Each reply from the scale makes the manager write the next frame, checked through
        // lastWritten.
        scale.notify(GattUuids.characteristicFff1, bytes(97, 4, 1, 0));
        // The SSID frame ends with 20, the low byte of 98+8+1+104+111+109+101 = 532.
        assertArrayEquals(bytes(98, 8, 1, 'h', 'o', 'm', 'e', 20), scale.lastWritten());
        scale.notify(GattUuids.characteristicFff1, bytes(99, 4, 1, 0));
        // The checksum 114 is 100+6+1+3+4.
        assertArrayEquals(bytes(100, 6, 1, 3, 4, 114), scale.lastWritten());
        scale.notify(GattUuids.characteristicFff1, bytes(101, 4, 1, 0));
        byte[] chunk = scale.lastWritten();
        // The password starts at offset 3, after the three header bytes, and its 9 characters fit
        // in one chunk.
        assertEquals("secret-pw", new String(chunk, 3, 9));
        scale.notify(GattUuids.characteristicFff1, bytes(103, 4, 1, 0));
        scale.notify(GattUuids.characteristicFff1, bytes(104, 4, 1, 0));
        // The last frame, 105, ends with checksum 110 = 105+4+1.
        assertArrayEquals(bytes(105, 4, 1, 110), scale.lastWritten());

        List<Integer> states = broadcasts.stream()
                .filter(i -> i.getAction().equals("com.qingniu.ble.BROADCAST_CONNECTION_STATE"))
                .map(i -> i.getIntExtra("com.qingniu.ble.EXTRA_CONNECTION_STATE", -1)).collect(Collectors.toList());
        // The whole list of connection states must match, so any extra state broadcast fails the
        // test.
        assertEquals(List.of(2, 1, 20, 22), states);
        // This receiver is not covered by tearDown, so it is unregistered here.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    @Test
    public void wifiSetupStartsAgainAfterThreeUnansweredStartCommands() {
        SimulatedScale scale = connect(130, null, fff0());
        // The start commands of this first request go unanswered during the 2 s idle.
        ProcessorRegistry.getInstance().getBleCallback().configureWifi("home", "secret-pw", 3, 4);
        idle(2000);
        // A 17-byte SSID is sent in two chunks.
        ProcessorRegistry.getInstance().getBleCallback().configureWifi("home-network-5ghz", "secret-pw", 3, 4);
        SimulatedScale.idle();
        // The start command now carries 2 in its third byte, where the first attempt carried 1;
        // the checksum is 96+4+2 = 102.
        assertArrayEquals(bytes(96, 4, 2, 102), scale.lastWritten());
    }

    @Test
    public void firmwareGoesOutInPacketsWithBlockCheckAndProgress() {
        // The firmware is 40 bytes valued 0 to 39, so the checksum can be worked by hand.
        byte[] firmware = new byte[40];
        for (int i = 0; i < firmware.length; i++) {
            firmware[i] = (byte) i;
        }
        // Firmware on the device together with the vendor service makes the update start once the
        // capabilities frame arrives.
        SimulatedScale scale = connect(0, firmware, fff0(),
                SimulatedScale.service(GattUuids.vendorUuidA, GattUuids.vendorUuidB));

        scale.notify(GattUuids.characteristicFff1, capabilities(1));

        // Start frame, 3 data packets and 1 block check: 5 frames.
        List<Integer> progress = sent("BROADCAST_GET_OTA_PROGRESS").stream()
                .map(i -> i.getIntExtra(C + "EXTRA_OTA_PROGRESS", -1)).collect(Collectors.toList());
        // The 40 bytes padded to 48 fill three data packets of 16, and each of the five frames
        // adds 20 to the progress.
        assertEquals(List.of(20, 40, 60, 80, 100), progress);
        // Checksum: 0 + 1 + ... + 39 = 780, plus 8 padding bytes of 0xFF = 2820 (0x0B04).
        byte[] check = scale.lastWritten();
        // Only the first 6 bytes are compared. They hold the sum 0x0B04, low byte first, then its
        // 16-bit complement 0xFFFF - 0x0B04 = 0xF4FB, also low byte first.
        assertArrayEquals(bytes(0x02, 0xFF, 0x04, 0x0B, 0xFB, 0xF4), Arrays.copyOf(check, 6));
    }
}
