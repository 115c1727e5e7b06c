/*
 * Drives GattWriter through the smallest BaseServiceManager subclass against a SimulatedScale that
 * plays the Bluetooth shadows. setUp registers one local receiver that flattens connection-state,
 * error and start-interacting broadcasts into short strings, then asks the manager to connect to
 * MAC. Each test then attaches a scale offering serviceFff0 with a chosen set of characteristics.
 * The tests check the broadcast order, the notification descriptor write, notification delivery,
 * one write per completed write, and the teardown when a characteristic is absent.
 */
package app.scale.va;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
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
import java.util.List;

import app.sdk.ble.base.manager.BaseServiceManager;
import ble.core.gatt.base.BaseGattManager;
import ble.core.gatt.base.SimulatedScale;
import scale.ble.uuid.GattUuids;

/**
 * GattWriter driven by the base manager, against a scale played through the Bluetooth shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class GattWriterTest {

    static final String MAC = "C4:00:00:00:00:01";

    /** The smallest manager on GattWriter: what arrives is kept. */
    static class Manager extends BaseServiceManager implements GattWriter.DataListener {
        /**
         * Created in the constructor and returned by getCommandHandler, so the base manager's
         * commands run on this writer, and the scale is attached to it as well.
         */
        final GattWriter writer;
        final List<String> values = new ArrayList<>();

        Manager(Context context) {
            super(context);
            writer = new GattWriter(context);
        }

        @Override
        public BaseGattManager getCommandHandler() {
            return writer;
        }

        @Override
        public void onValue(BluetoothGattCharacteristic characteristic) {
            // Each notification is kept as "uuid=text", which lets a test compare the
            // characteristic and the payload in one string.
            values.add(characteristic.getUuid() + "=" + new String(characteristic.getValue()));
        }
    }

    Context context;
    Manager manager;
    final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter("com.qingniu.ble.BROADCAST_CONNECTION_STATE");
        filter.addAction("com.qingniu.ble.BROADCAST_ERROR");
        filter.addAction("com.qingniu.ble.BROADCAST_ON_START_INTERACTING");
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String action = intent.getAction();
                // The string is the part of the action after its last underscore, then the state
                // and error extras (each 0 when missing), then "@" and the address; for example,
                // state 2 with no error gives "STATE20@C4:00:00:00:00:01".
                broadcasts.add(action.substring(action.lastIndexOf('_') + 1)
                        + intent.getIntExtra("com.qingniu.ble.EXTRA_CONNECTION_STATE", 0)
                        + intent.getIntExtra("com.qingniu.ble.EXTRA_ERROR_CODE", 0)
                        + "@" + intent.getStringExtra("com.qingniu.ble.EXTRA_DEVICE_ADDRESS"));
            }
        }, filter);
        // connectDevice is issued here, before any scale exists; each test attaches the simulated
        // scale afterwards through scale().
        manager = new Manager(context);
        manager.connectDevice(MAC);
    }

    SimulatedScale scale(java.util.UUID... characteristics) {
        return SimulatedScale.attach(manager.writer, SimulatedScale.service(GattUuids.serviceFff0, characteristics));
    }

    @Test
    public void connectsEnablesNotificationsAndDeliversNotifications() {
        SimulatedScale scale = scale(GattUuids.characteristicFff1, GattUuids.characteristicFff2);

        // Attaching alone runs the whole connection: state broadcasts carrying 2 and then 1, then
        // the interacting broadcast, none with an error code.
        assertEquals(List.of("STATE20@" + MAC, "STATE10@" + MAC, "INTERACTING00@" + MAC), broadcasts);
        assertTrue(manager.connected);
        // The last thing written to the scale is the descriptor's enable-notification value, so
        // notifications are switched on before the test sends any.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, scale.lastWritten());

        scale.notify(GattUuids.characteristicFff1, "w62".getBytes());
        assertEquals(List.of(GattUuids.characteristicFff1 + "=w62"), manager.values);
    }

    @Test
    public void writesGoOutOnePerCompletedWrite() {
        SimulatedScale scale = scale(GattUuids.characteristicFff1, GattUuids.characteristicFff2);

        manager.writer.writeData("a".getBytes());
        manager.writer.writeData("b".getBytes());
        // The second write is held back while the first is outstanding, so only "a" has reached
        // the scale.
        assertEquals("a", new String(scale.lastWritten()));

        // Letting pending work run completes the first write, and only then does the queued "b" go
        // out.
        SimulatedScale.idle();
        assertEquals("b", new String(scale.lastWritten()));
    }

    @Test
    public void deviceWithoutWriteCharacteristicEndsInError() {
        // Only characteristicFff1 is offered, so characteristicFff2 is absent.
        SimulatedScale scale = scale(GattUuids.characteristicFff1);

        // The absence ends in an error broadcast with code 257, then states 3 and 0; after that
        // the GATT shadow is closed and the writer's bluetoothGatt is cleared.
        assertEquals(List.of("STATE20@" + MAC, "STATE10@" + MAC, "ERROR0257@" + MAC, "STATE30@" + MAC,
                "STATE00@" + MAC), broadcasts);
        assertTrue(scale.shadow.isClosed());
        assertEquals(null, manager.writer.bluetoothGatt);
    }
}
