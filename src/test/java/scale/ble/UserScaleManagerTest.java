/*
 * Connects a WSP scale through UserScaleManager.startConnect and answers its writes by hand,
 * checking each write against expected bytes and the outcomes through the local broadcasts.
 * connect builds the device and user, attaches SimulatedScale to the manager's helper with six
 * services and answers the clock write. Every later step reads lastWritten and then notifies the
 * reply the manager is waiting for, so the steps must follow the order in which the manager
 * writes. Broadcasts of every watched action are kept in arrival order, and sent and states filter
 * them.
 */
package scale.ble;

import static ble.core.gatt.base.SimulatedScale.uuid;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.scale.bean.OtaInfo;
import app.scale.bean.ScaleDevice;
import app.scale.bean.ScaleMeasuredBean;
import app.scale.bean.UserInfo;
import app.scale.bean.WifiInfo;
import ble.core.gatt.base.SimulatedScale;
import scale.ble.protocol.CommandBuilder;
import sdk.scale.device.wsp.model.result.RegisterUserResult;
import sdk.scale.device.wsp.model.result.UserAccessResult;

/**
 * A WSP scale connected through UserScaleManager, played through the Bluetooth shadows with the
 * standard services and the vendor service 0xFFE0.
 */
@RunWith(RobolectricTestRunner.class)
public class UserScaleManagerTest {

    static final String MAC = "C4:00:00:00:01:31";
    static final String STATE = "com.qingniu.ble.BROADCAST_CONNECTION_STATE";
    static final String REGISTER = "com.qingniu.scale.constant.BROADCAST_GET_USER_REGISTER_DATA";
    static final String VISIT = "com.qingniu.scale.constant.BROADCAST_GET_USER_VISIT_DATA";
    static final String WEIGHT = "com.qingniu.scale.constant.BROADCAST_GET_REAL_TIME_WEIGHT";
    static final String DATA = "com.qingniu.scale.constant.BROADCAST_GET_REAL_TIME_DATA";
    static final String OTA = "com.qingniu.scale.constant.BROADCAST_GET_OTA_PROGRESS";

    Context context;
    final List<Intent> broadcasts = new ArrayList<>();
    SimulatedScale scale;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Clearing the static instance keeps a manager from an earlier test from being reused or
        // asserted on.
        ScaleWspBleServiceManager.instance = null;
        IntentFilter filter = new IntentFilter(STATE);
        for (String action : new String[]{REGISTER, VISIT, WEIGHT, DATA, OTA}) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    void connect(int userIndex, WifiInfo wifi, OtaInfo ota) {
        ScaleDevice device = new ScaleDevice();
        device.setMac(MAC);
        device.setType(131);
        device.setWspSetting(1);
        device.setWifiInfo(wifi);
        device.setOtaInfo(ota);
        UserInfo user = new UserInfo();
        user.setUserIndex(userIndex);
        user.setSecret(1234);
        user.setGender(1);
        user.setHeight(175);
        // About 30 years, counting 365-day years. Secret 1234 is 0x04D2 and appears little-endian
        // as D2 04 in the user writes below.
        user.setBirthday(new Date(System.currentTimeMillis() - 30L * 365 * 24 * 3600 * 1000));
        UserScaleManager.startConnect(context, device, user);
        BluetoothGattService[] services = {
                SimulatedScale.service(uuid(0x1805), uuid(0x2A2B)),
                SimulatedScale.service(uuid(0x181C), uuid(0x2A9F), uuid(0x2A8C), uuid(0x2A8E), uuid(0x2A85), uuid(0x2A80)),
                SimulatedScale.service(uuid(0x181D), uuid(0x2A9D), uuid(0x2A9E)),
                SimulatedScale.service(uuid(0x181B), uuid(0x2A9C), uuid(0x2A9B)),
                SimulatedScale.service(uuid(0xFFE0), uuid(0xFFE1), uuid(0xFFE2)),
                SimulatedScale.service(uuid(0x8018), uuid(0x8020), uuid(0x8021), uuid(0x8022), uuid(0x8023))};
        // The scale attaches to the GATT held by the manager's helper, which is where the
        // manager's reads and writes go.
        scale = SimulatedScale.attach(ScaleWspBleServiceManager.instance.helper, services);
        // The time write is answered with the scale's time, the unit frame with a result frame.
        scale.notify(uuid(0x2A2B), scale.lastWritten());
    }

    void answerUnit() {
        // The unit frame, starting with 0x30, must be the latest write; the reply comes back on
        // FFE1 as frame 0x19 carrying 0x30 and 1.
        assertEquals(0x30, scale.lastWritten()[0]);
        scale.notify(uuid(0xFFE1), CommandBuilder.buildFrame(0x19, 0x30, 1));
    }

    List<Intent> sent(String action) {
        List<Intent> list = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (action.equals(intent.getAction())) {
                list.add(intent);
            }
        }
        return list;
    }

    List<Integer> states() {
        List<Integer> list = new ArrayList<>();
        for (Intent intent : sent(STATE)) {
            // -9 marks an intent without the state extra, which no expected state list contains.
            list.add(intent.getIntExtra("com.qingniu.ble.EXTRA_CONNECTION_STATE", -9));
        }
        return list;
    }

    @Test
    public void registersNewUserThenMeasures() {
        // Index -1 leads to registration, while a known index such as 2 leads straight to access.
        connect(-1, null, null);
        answerUnit();
        // Register New User with the secret as consent code; the scale gives index 3.
        assertArrayEquals(new byte[]{0x01, (byte) 0xD2, 0x04}, scale.lastWritten());
        // The last byte of the reply, 3, becomes the registered index.
        scale.notify(uuid(0x2A9F), new byte[]{0x20, 0x01, 0x01, 0x03});
        RegisterUserResult register = sent(REGISTER).get(0)
                .getParcelableExtra("com.qingniu.scale.constant.EXTRA_USER_REGISTER_DATA");
        assertTrue(register.isSuccess());
        assertEquals(3, register.getIndex());

        // The new user then gets access with its index.
        answerUnit();
        // Access carries the new index 3 ahead of the same secret bytes.
        assertArrayEquals(new byte[]{0x02, 0x03, (byte) 0xD2, 0x04}, scale.lastWritten());
        scale.notify(uuid(0x2A9F), new byte[]{0x20, 0x02, 0x01});

        // Real-time weight 70.25 kg, then weight 70 kg and 500 ohm for user 3.
        scale.notify(uuid(0xFFE1), CommandBuilder.buildFrame(0x10, 0, 0x1B, 0x71));
        assertEquals(70.25, sent(WEIGHT).get(0).getDoubleExtra("com.qingniu.scale.constant.EXTRA_WEIGHT", 0), 0.001);
        // Turning on the measurement notifications reports no OTA progress.
        assertEquals(0, sent(OTA).size());
        // Both measurement frames carry user index 3, 0x03, in the place where the visitor frame
        // in QnBlePluginTest has 0xAA.
        scale.notify(uuid(0x2A9D), new byte[]{0x04, (byte) 0xB0, 0x36, 0x03});
        scale.notify(uuid(0x2A9C), new byte[]{0x04, 0x02, (byte) 0xDC, 0x00, 0x03, (byte) 0x88, 0x13});

        ScaleMeasuredBean bean = sent(DATA).get(0).getParcelableExtra("com.qingniu.scale.constant.EXTRA_MEASURED_DATA");
        assertEquals(70.0, bean.getData().getWeight(), 0.001);
        assertEquals(500, bean.getData().getResistance50());
        // BMI is 70 / 1.75² = 22.86, checked as 22.9.
        assertEquals(22.9, bean.getData().getBmi(), 0.001);
        assertTrue(bean.getData().getBodyfat() > 0);
        // These are all connection states broadcast from the start of connect up to the measured
        // data, in order.
        assertEquals(List.of(2, 1, 5, 6, 7, 9), states());
    }

    @Test
    public void connectWithoutUserAbortsCleanly() {
        // With a null user, startConnect returns without creating a WSP manager.
        UserScaleManager.startConnect(context, new ScaleDevice(), null);
        assertNull(ScaleWspBleServiceManager.instance);
    }

    @Test
    public void knownUserGetsConsent() {
        connect(2, null, null);
        answerUnit();
        assertArrayEquals(new byte[]{0x02, 0x02, (byte) 0xD2, 0x04}, scale.lastWritten());
        scale.notify(uuid(0x2A9F), new byte[]{0x20, 0x02, 0x01});

        UserAccessResult access = sent(VISIT).get(0).getParcelableExtra("com.qingniu.scale.constant.EXTRA_USER_VISIT_DATA");
        assertEquals(2, access.getUserIndex());
        assertEquals(1, access.getResult());
        // A known index goes straight to access, so no registration result is broadcast.
        assertEquals(0, sent(REGISTER).size());
    }

    @Test
    public void otaPackageIsUploadedInChunks() {
        OtaInfo ota = new OtaInfo();
        ota.setOtaVersion(7);
        byte[] rom = new byte[20];
        for (int i = 0; i < rom.length; i++) {
            rom[i] = (byte) i;
        }
        ota.setOtaPackage(rom);
        connect(2, null, ota);
        // With an OTA image present, the first write after setup is the start frame for version 7,
        // whose last value, 20, equals the image length.
        assertArrayEquals(CommandBuilder.buildFrame(0x3C, 7, 0, 0, 0, 20), scale.lastWritten());

        // Ready, then one acknowledgement per chunk of 18 bytes, then the image is accepted.
        scale.notify(uuid(0x8022), new byte[]{0x01});
        // Each chunk is a two-byte chunk number followed by up to 18 image bytes. Chunk 0 carries
        // bytes 0 to 17, and chunk 1 carries the remaining 18 and 19.
        assertArrayEquals(new byte[]{0, 0, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17}, scale.lastWritten());
        scale.notify(uuid(0x8021), new byte[]{0x01});
        assertArrayEquals(new byte[]{0, 1, 18, 19}, scale.lastWritten());
        scale.notify(uuid(0x8021), new byte[]{0x01});
        // After the last acknowledgement the manager writes 0x02 ending in 0, 2, which equals the
        // two chunks sent. Progress is broadcast only once the scale later reports 0x03.
        assertArrayEquals(new byte[]{0x02, 0, 2}, scale.lastWritten());
        assertEquals(0, sent(OTA).size());
        scale.notify(uuid(0x8022), new byte[]{0x03});
        assertEquals(100, sent(OTA).get(0).getIntExtra("com.qingniu.scale.constant.EXTRA_OTA_PROGRESS", 0));
    }
}
