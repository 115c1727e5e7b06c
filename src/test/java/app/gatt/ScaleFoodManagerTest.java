/*
 * Connects a kitchen scale through the ScaleFoodManager instance and attaches a simulated FFF0
 * service to its command handler. Two frames 16 are sent, and their decoded fields come back as
 * food-scale broadcasts. A third broadcast is triggered by calling onBodyData directly with scan
 * data, and that broadcast must carry the very same scan object. The receiver collects the
 * broadcasts in order, so indexes 0, 1 and 2 match the two frames and the direct call.
 */
package app.gatt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import app.bluetooth.scan.MeasureMode;
import app.scale.bean.ScaleDevice;
import ble.core.gatt.base.SimulatedScale;
import scale.ble.uuid.GattUuids;

/**
 * A kitchen scale connected through ScaleFoodManager; its weight frames 16 become food-scale
 * broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class ScaleFoodManagerTest {

    static final String MAC = "C4:00:00:00:00:09";
    static final String C = "com.qingniu.scale.constant.";

    @Test
    public void weightFramesReachTheFoodScaleBroadcast() {
        Context context = RuntimeEnvironment.getApplication();
        final List<Intent> received = new ArrayList<>();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter(C + "BROADCAST_GET_FOOD_SCALE_DATA"));
        ScaleDevice device = new ScaleDevice();
        device.setMac(MAC);
        ScaleFoodManager manager = ScaleFoodManager.getInstance(context);
        manager.settings = device;
        manager.connectDevice(MAC);
        SimulatedScale scale = SimulatedScale.attach(manager.commandHandler,
                SimulatedScale.service(GattUuids.serviceFff0, GattUuids.characteristicFff1, GattUuids.characteristicFff2));

        // Byte 8 = 0x19: tare, steady and weight in tenths; raw 0x04D2; unit mask 0b101 in byte 12.
        scale.notify(GattUuids.characteristicFff1, new byte[]{16, 14, 0, 0, 3, 0, 1, 2, 0x19, 0x04, (byte) 0xD2, 0, 0b101, 0});
        // Byte 8 = 0: whole units, neither tare nor steady; a 13-byte frame keeps the unit list.
        scale.notify(GattUuids.characteristicFff1, new byte[]{16, 13, 0, 0, 3, 0, 1, 2, 0, 0x04, (byte) 0xD2, 0, 0});

        Intent first = received.get(0);
        // 0x04D2 is 1234, and with the tenths flag it gives 123.4.
        assertEquals(123.4, first.getDoubleExtra(C + "EXTRA_WEIGHT", 0), 1e-5);
        assertTrue(first.getBooleanExtra(C + "EXTRA_IS_STEADY", false));
        assertTrue(first.getBooleanExtra(C + "EXTRA_IS_WEIGHT_PEEL", false));
        // The unit list (1, 4) comes from mask 0b101 in byte 12.
        assertEquals(List.of(1, 4), first.getIntegerArrayListExtra(C + "EXTRA_SUPPORT_UNIT_LIST"));
        // Byte 4 of the frame, 3, is reported as the scale version.
        assertEquals(3, first.getIntExtra(C + "EXTRA_SCALE_VERSION", 0));
        Intent second = received.get(1);
        // Without the tenths flag, the same raw 0x04D2 is 1234 whole units.
        assertEquals(1234.0, second.getDoubleExtra(C + "EXTRA_WEIGHT", 0), 0);
        assertFalse(second.getBooleanExtra(C + "EXTRA_IS_STEADY", true));
        assertFalse(second.getBooleanExtra(C + "EXTRA_IS_WEIGHT_PEEL", true));
        // The 13-byte frame lacks byte 12, yet the unit list from the first frame stays.
        assertEquals(List.of(1, 4), second.getIntegerArrayListExtra(C + "EXTRA_SUPPORT_UNIT_LIST"));
        // A reading handed over with its scan data carries that scan data.
        MeasureMode scan = new MeasureMode(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC), null, -60);
        // The seventh argument is the scan data, and idle runs pending work before the third
        // broadcast is read.
        manager.onBodyData(false, false, false, 1, 3, true, scan, 1, false, false, false, new ArrayList<>());
        SimulatedScale.idle();
        assertSame(scan, received.get(2).getParcelableExtra(C + "EXTRA_SCAN_RESULT_DATA"));
        // The manager instance is shared, so the connection is ended here.
        manager.disconnect();
    }
}
