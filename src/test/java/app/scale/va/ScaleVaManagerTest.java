/*
 * Plays a multi-user scale of type 128 against ScaleVaManager: the test sends frames built by
 * CommandBuilder as Fff1 notifications and reads the frames the manager writes back. All local
 * broadcasts are collected as intents, and last() looks up the newest one for an action suffix.
 * The tests cover the connect handshake (info, unit, time, user, visit) and a live measurement, a
 * registration the scale refuses, stored records filtered by time and their user mapping in
 * DataEventReceiver, and the conditions for sending an identify weight.
 */
package app.scale.va;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.callback.DeviceEventListener;
import app.scale.bean.ScaleDevice;
import app.scale.bean.ScaleMeasuredBean;
import app.scale.bean.UserInfo;
import app.scale.receiver.DataEventReceiver;
import app.scale.receiver.ScaleUser;
import app.util.DateUtil;
import ble.core.gatt.base.SimulatedScale;
import scale.ble.protocol.CommandBuilder;
import scale.ble.uuid.GattUuids;
import sdk.scale.device.wsp.model.result.RegisterUserResult;

/**
 * A multi-user scale (protocol 128) played through the Bluetooth shadows: it answers the frames
 * VaDecoderImpl sends, and the manager's local broadcasts are checked.
 */
@RunWith(RobolectricTestRunner.class)
public class ScaleVaManagerTest {

    static final String MAC = "C4:00:00:00:00:02";
    /**
     * Prefix of the extra keys; each extra name read below is appended to it.
     */
    static final String EXTRA = "com.qingniu.scale.constant.EXTRA_";

    Context context;
    ScaleVaManager manager;
    SimulatedScale scale;
    final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"GET_REAL_TIME_WEIGHT", "GET_REAL_TIME_DATA", "VA_USER_REGISTER_DATA",
                "ON_SYNC_USER_INFO_COMPLETE", "GET_STORE_DATA", "UPDATE_IDENTIFY_WEIGHT_RESULT"}) {
            filter.addAction("com.qingniu.scale.constant.BROADCAST_" + action);
        }
        filter.addAction("com.qingniu.ble.BROADCAST_CONNECTION_STATE");
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // The manager comes from getInstance, a shared instance, so it is disconnected after every
        // test, including the ones that disconnected between phases.
        manager.disconnect();
    }

    /** Connects user index userIndex and lets the scale send its 0x12 info frame. */
    void connect(int userIndex, int flags16) {
        ScaleDevice device = new ScaleDevice();
        device.setMac(MAC);
        device.setType(128);
        UserInfo user = new UserInfo();
        user.setUserId("u1");
        user.setUserIndex(userIndex);
        user.setGender(1);
        user.setHeight(170);
        user.setBirthday(DateUtil.getBirthdayForAge(30));
        manager = ScaleVaManager.getInstance(context);
        manager.connect(context, device, user);
        scale = SimulatedScale.attach(manager.bleWriter,
                SimulatedScale.service(GattUuids.serviceFff0, GattUuids.characteristicFff1, GattUuids.characteristicFff2));
        // 0x12: user index, byte 10 protocol level 0 (0.1 kg), byte 16 flags (bit 5: identify).
        send(0x12, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, flags16);
    }

    void send(int command, int param, int... values) {
        // One call is one incoming frame; the tests assert on lastWritten and broadcasts right
        // after a send, so each frame is handled before notify returns.
        scale.notify(GattUuids.characteristicFff1, CommandBuilder.buildFrame(command, param, values));
    }

    Intent last(String action) {
        // Scans every broadcast so that a later match replaces an earlier one; the result is null
        // when no action ends with the suffix.
        Intent found = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith(action)) {
                found = intent;
            }
        }
        return found;
    }

    @Test
    public void connectRegisterAndMeasure() {
        connect(0, 0);
        // The manager answers the info frame with a 0x13 frame.
        assertEquals(0x13, scale.lastWritten()[0]);
        send(0x14, 1, 0, 0, 1);            // unit set: time sync follows
        assertEquals(0x20, scale.lastWritten()[0]);
        send(0x21, 1, 1);                  // time set: the user goes out
        assertEquals((byte) 0xA0, scale.lastWritten()[0]);
        send(0xA1, 1, 3, 1);               // registered in slot 3
        send(0xA1, 2, 3, 1);               // visit succeeded
        assertEquals(0x22, scale.lastWritten()[0]);
        // The weight bytes 0x02, 0x71 read as 0x0271 = 625, and in steps of 0.1 kg that is the
        // 62.5 asserted below.
        send(0x10, 1, 0, 0, 0x02, 0x71);   // live 62.5 kg
        send(0x10, 1, 0, 2, 0x02, 0x71, 0x01, 0xF4, 0x01, 0xF4, 0, 0); // end, 500 ohm, no fat
        // Moves the main looper 200 ms forward, so work posted there with a short delay has run
        // before the broadcasts are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

        RegisterUserResult register = last("VA_USER_REGISTER_DATA").getParcelableExtra(EXTRA + "USER_REGISTER_DATA");
        assertTrue(register.isSuccess());
        assertEquals(3, register.getIndex());
        Intent sync = last("ON_SYNC_USER_INFO_COMPLETE");
        assertEquals(3, sync.getIntExtra(EXTRA + "ON_SYNC_USER_INDEX", 0));
        assertTrue(sync.getBooleanExtra(EXTRA + "ON_SYNC_USER_RESULT", false));
        assertEquals(62.5, last("GET_REAL_TIME_WEIGHT").getDoubleExtra(EXTRA + "WEIGHT", 0), 1e-9);
        ScaleMeasuredBean measured = last("GET_REAL_TIME_DATA").getParcelableExtra(EXTRA + "MEASURED_DATA");
        // Deurenberg: FFM = 0.34*170^2/500 + 15.34*1.7 + 0.273*62.5 - 0.127*30 + 4.56 - 12.44 = 51.10
        assertEquals(18.2, measured.getData().getBodyfat(), 1e-9);
        // The last connection-state broadcast carries 9 once the measurement has ended.
        assertEquals(9, last("CONNECTION_STATE").getIntExtra("com.qingniu.ble.EXTRA_CONNECTION_STATE", -1));
    }

    @Test
    public void registerFailsWhenScaleIsFull() {
        connect(0, 0);
        byte[] before = scale.lastWritten();
        // A registration reply with slot 0 is a failure: the result keeps the user id "u1" and
        // index 0.
        send(0xA1, 1, 0, 0);
        RegisterUserResult register = last("VA_USER_REGISTER_DATA").getParcelableExtra(EXTRA + "USER_REGISTER_DATA");
        assertFalse(register.isSuccess());
        assertEquals("u1", register.getUserId());
        assertEquals(0, register.getIndex());
        // assertSame on the array shows that nothing new was written after the refusal.
        assertSame(before, scale.lastWritten());
    }

    @Test
    public void storedRecordWithBadTimeIsDropped() {
        connect(3, 0);
        // The current Unix seconds less the constant 946656000, less one day; twoYears lies about
        // two years before that, and day + 2 days lies a day ahead of now.
        long day = System.currentTimeMillis() / 1000 - 946656000L - 86400;
        long twoYears = day - 2 * 365 * 86400L;
        for (long time : new long[]{twoYears, day + 2 * 86400}) {
            // The timestamp follows user 3 as four bytes, low byte first; the weight 0x0271 and
            // the final byte pair 0, 200 are the same in every record.
            send(0x23, 1, 1, 1, 3, (int) time, (int) (time >> 8), (int) (time >> 16), (int) (time >> 24),
                    0x02, 0x71, 0x01, 0xF4, 0x01, 0xF4, 0, 200);
        }
        // Neither the old record nor the future one is broadcast.
        assertNull(last("GET_STORE_DATA"));
        send(0x23, 1, 1, 1, 3, (int) day, (int) (day >> 8), (int) (day >> 16), (int) (day >> 24),
                0x02, 0x71, 0x01, 0xF4, 0x01, 0xF4, 0, 200);
        ArrayList<ScaleMeasuredBean> stored = last("GET_STORE_DATA").getParcelableArrayListExtra(EXTRA + "STORE_DATAS");
        assertEquals(1, stored.size());
        assertEquals(62.5, stored.get(0).getData().getWeight(), 1e-9);
        // The byte pair 0, 200 reads as 200 in tenths, which gives the 20.0 body fat.
        assertEquals(20.0, stored.get(0).getData().getBodyfat(), 1e-9);

        // Through the SDK's receiver a record keeps its user 3; one marked 0xF0 has none.
        List<String> records = new ArrayList<>();
        app.scale.receiver.ScaleDevice bound = new app.scale.receiver.ScaleDevice();
        bound.mac = MAC;
        // The proxy answers every listener call by recording String.valueOf of the second
        // argument, so records gets one string per delivered record.
        DataEventReceiver receiver = new DataEventReceiver(bound, new ScaleUser(), (DeviceEventListener) Proxy.newProxyInstance(
                DeviceEventListener.class.getClassLoader(), new Class[]{DeviceEventListener.class},
                (proxy, method, a) -> records.add(String.valueOf(a[1]))));
        receiver.onReceive(context, last("GET_STORE_DATA"));
        send(0x23, 1, 1, 1, 0xF0, (int) day, (int) (day >> 8), (int) (day >> 16), (int) (day >> 24),
                0x02, 0x71, 0x01, 0xF4, 0x01, 0xF4, 0, 200);
        receiver.onReceive(context, last("GET_STORE_DATA"));
        // A stored record for user 3 reaches the listener with a user and source 2; the one marked
        // 0xF0 arrives without a user.
        assertTrue(records.get(0), records.get(0).contains("hasUser=true") && records.get(0).contains("source=2"));
        assertTrue(records.get(1), records.get(1).contains("hasUser=false"));
    }

    @Test
    public void identifyWeightNeedsTheScaleFlagAndAUserSlot() {
        connect(3, 0);
        assertFalse(manager.startMeasuring(65.37));
        manager.disconnect();

        connect(8, 0x20);
        assertFalse(manager.startMeasuring(65.37));
        manager.disconnect();

        connect(3, 0x20);
        assertTrue(manager.startMeasuring(65.37));
        byte[] frame = scale.lastWritten();
        assertEquals((byte) 0xA2, frame[0]);
        // Byte 2 is the user slot, and bytes 3 and 4 are 0x1989 = 6537, i.e. 65.37 kg in steps of
        // 0.01 kg.
        assertEquals(3, frame[2]);
        assertEquals(0x19, frame[3]);
        assertEquals((byte) 0x89, frame[4]);
        // A 0xA3 reply produces a result broadcast carrying true.
        send(0xA3, 1);
        assertTrue(last("UPDATE_IDENTIFY_WEIGHT_RESULT").getBooleanExtra(EXTRA + "UPDATE_IDENTIFY_WEIGHT", false));
    }
}
