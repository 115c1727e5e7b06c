/*
 * Drives a ScaleGattClient through a simulated scale that offers a generic access service and an
 * FFE0 service. Every characteristic change and the ready callback go into one list, and the test
 * compares that list whole. The expected list fixes the order of events: the device name value is
 * read first, the setting write is echoed back as a change on FFE5, and onDeviceReady fires only
 * after both.
 */
package app.gatt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import ble.core.gatt.base.SimulatedScale;
import scale.ble.uuid.GattUuids;

/**
 * The operation queue run before the device is ready, through ScaleGattClient on an FFE0 scale:
 * notify, indicate, read and write each wait for their GATT callback.
 */
@RunWith(RobolectricTestRunner.class)
public class GattOperationQueueTest {

    @Test
    public void runsEachOperationThenReportsReady() {
        // The listener callbacks share this list, and the assertion compares it whole, so any
        // extra or reordered callback fails the test.
        final List<String> events = new ArrayList<>();
        ScaleGattClient client = new ScaleGattClient(RuntimeEnvironment.getApplication());
        client.setListener(new ScaleGattClient.ScaleListener() {
            public void onCharacteristicChanged(BluetoothGattCharacteristic c) {
                // Characters 4 to 8 of the UUID string are its 16-bit short form, such as ffe5.
                // The first value byte is added as a signed number.
                events.add(c.getUuid().toString().substring(4, 8) + ":" + c.getValue()[0]);
            }
            public void onConnectedReady() {
            }
            public void onInitDone() {
            }
            public void onWeightDone() {
            }
            @Override
            public void onDeviceReady() {
                events.add("ready");
            }
        });
        client.connect("C4:00:00:00:00:02");
        BluetoothGattService access = SimulatedScale.service(GattUuids.serviceGenericAccess, GattUuids.characteristicDeviceName);
        // This is the value the read returns; it reappears as the 7 in the first expected event.
        access.getCharacteristic(GattUuids.characteristicDeviceName).setValue(new byte[]{7});
        SimulatedScale scale = SimulatedScale.attach(client, access, SimulatedScale.service(GattUuids.serviceFfe0,
                GattUuids.characteristicFfe1, GattUuids.characteristicFfe2, GattUuids.characteristicFfe3,
                GattUuids.characteristicFfe4, GattUuids.characteristicFfe5));

        // Unit read (0x2A00 answers 7), then the two-byte setting write echoed back, then ready.
        assertEquals(List.of("2a00:7", "ffe5:66", "ready"), events);
        // The first byte, 66, matches the value in the ffe5 event, so the echo carried the written
        // frame.
        assertArrayEquals(new byte[]{66, 4}, scale.lastWritten());
    }
}
