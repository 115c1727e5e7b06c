/*
 * Connects ServiceManager to a SimulatedScale as a type-160 device that also reports height, then
 * feeds it 0x12 and 0x10 frames as notifications. A local receiver records each weight, data and
 * height-failure broadcast as one string, so the whole sequence is compared at once. Stopping the
 * service must then clear the singleton and close the GATT shadow.
 */
package app.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.qingniu.scale.model.BleScaleData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.device.gatt.GattUuids;
import app.scale.bean.ScaleDevice;
import app.scale.bean.ScaleMeasuredBean;
import app.scale.bean.UserInfo;
import ble.core.gatt.base.SimulatedScale;

@RunWith(RobolectricTestRunner.class)
public class ServiceManagerTest {
    static final String MAC = "C4:00:00:00:01:60";

    /** A 0x10 frame: weight in 0.01 kg, phase (byte 5), 500 ohm, height in 0.1 cm. */
    static byte[] frame(int weight, int phase, int height) {
        // The array is 16 bytes, matching byte 1; bytes 3-4 hold the weight, byte 5 the phase,
        // bytes 6-9 the value 0x01F4 twice and bytes 11-12 the height, each pair high byte first.
        return new byte[]{0x10, 16, 1, (byte) (weight >> 8), (byte) weight, (byte) phase, 1, (byte) 0xF4, 1, (byte) 0xF4,
                0, (byte) (height >> 8), (byte) height, 0, 0, 0};
    }

    @Test
    public void heightScaleReportsWeightResultWithHeightAndBmiAndHeightFailure() {
        Context context = RuntimeEnvironment.getApplication();
        // The default adapter's shadow is switched on before the manager connects.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        List<String> events = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.qingniu.scale.constant.BROADCAST_GET_REAL_TIME_WEIGHT");
        filter.addAction("com.qingniu.scale.constant.BROADCAST_GET_REAL_TIME_DATA");
        filter.addAction("com.qingniu.heightscale.ACTION_MEASURE_HEIGHT_FAIL");
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                ScaleMeasuredBean bean = intent.getParcelableExtra("com.qingniu.scale.constant.EXTRA_MEASURED_DATA");
                BleScaleData data = bean == null ? null : bean.getData();
                // A broadcast with measured data is a result, one with only a weight extra is a
                // live weight, and any other is the height failure, identified by its device
                // address.
                events.add(data != null ? "data " + data.getWeight() + " " + data.getHeight() + " bmi " + data.getBmi()
                        : intent.hasExtra("com.qingniu.scale.constant.EXTRA_WEIGHT")
                        ? "weight " + intent.getDoubleExtra("com.qingniu.scale.constant.EXTRA_WEIGHT", 0)
                        : "height failed @" + intent.getStringExtra("com.qingniu.ble.EXTRA_DEVICE_ADDRESS"));
            }
        }, filter);
        ScaleDevice device = new ScaleDevice();
        device.setMac(MAC);
        device.setType(160);
        UserInfo user = new UserInfo();
        user.setHeight(170);
        user.setGender(1);
        // Thirty 365-day years back from now.
        user.setBirthday(new Date(System.currentTimeMillis() - 30L * 365 * 86400000));

        ServiceManager manager = ServiceManager.getInstance(context);
        manager.connect(device, user);
        SimulatedScale scale = SimulatedScale.attach(manager.gattClient,
                SimulatedScale.service(GattUuids.serviceUuid, GattUuids.notifyUuid, GattUuids.writeUuid));

        // The info frame has 1 at byte 10, and the manager answers it with 0x13.
        scale.notify(GattUuids.notifyUuid, new byte[]{0x12, 16, 1, 0, 0, 0, 0, 0, 0, 0, 0x01, 0, 0, 0, 0, 0});
        assertEquals(0x13, scale.lastWritten()[0]);
        // Phase 0 is a live weight: 6400 hundredths gives "weight 64.0".
        scale.notify(GattUuids.notifyUuid, frame(6400, 0, 0));
        // Phase 1 with height 1755 gives 175.5 cm, and 65 / 1.755² = 21.1 is the BMI; the manager
        // then writes 0x1F.
        scale.notify(GattUuids.notifyUuid, frame(6500, 1, 1755));
        assertEquals(0x1F, scale.lastWritten()[0]);
        // Phase 5 with height 0 produces the height-failure broadcast instead of a result.
        scale.notify(GattUuids.notifyUuid, frame(6500, 5, 0));

        assertEquals(List.of("weight 64.0", "data 65.0 175.5 bmi 21.1", "height failed @" + MAC), events);
        ServiceManager.stopService(context);
        // stopService alone is not checked; pending work runs first, and only then are the
        // instance and the GATT shadow checked.
        SimulatedScale.idle();
        assertNull(ServiceManager.instance);
        assertTrue(scale.shadow.isClosed());
    }
}
