/*
 * Plays the scale side of a BLE link against the manager's own BluetoothGatt shadow. Services
 * built by service accept every operation, so the manager can read, write and subscribe to any
 * characteristic. notify, lastWritten and disconnect all act on the gatt that attach captured, so
 * attach must come first. Every step that triggers callbacks drains the main looper before
 * returning, so assertions can follow directly.
 */
package ble.core.gatt.base;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowLooper;

import java.util.UUID;

/**
 * Test side of a BaseGattManager connection: plays the scale through Robolectric's
 * ShadowBluetoothGatt. Call {@link #attach} after the manager has called connect; it offers the
 * services, brings the link up and runs the manager's callbacks (main looper) until it is idle.
 */
public class SimulatedScale {

    /**
     * Both point at the manager's BluetoothGatt: writes made by the manager show up through
     * shadow, and callbacks sent through shadow reach the manager.
     */
    public final BluetoothGatt gatt;
    public final ShadowBluetoothGatt shadow;

    private SimulatedScale(BluetoothGatt gatt) {
        this.gatt = gatt;
        this.shadow = shadowOf(gatt);
    }

    /** A primary service whose characteristics can be read, written, notified and indicated. */
    public static BluetoothGattService service(UUID uuid, UUID... characteristics) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID id : characteristics) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(id,
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            // Every characteristic gets the client configuration descriptor that BaseGattManager
            // uses to turn on notifications or indications.
            characteristic.addDescriptor(new BluetoothGattDescriptor(BaseGattManager.CLIENT_CHARACTERISTIC_CONFIG,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(characteristic);
        }
        return service;
    }

    /** Offers the services on the manager's GATT, connects the link and lets the manager run. */
    public static SimulatedScale attach(BaseGattManager<?> manager, BluetoothGattService... services) {
        SimulatedScale scale = new SimulatedScale(manager.bluetoothGatt);
        for (BluetoothGattService service : services) {
            // Services and notification permission are registered before the connection is
            // reported, so they are already in place when the manager reacts to it.
            scale.shadow.addDiscoverableService(service);
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                scale.shadow.allowCharacteristicNotification(characteristic);
            }
        }
        scale.shadow.notifyConnection(manager.bluetoothGatt.getDevice().getAddress());
        idle();
        return scale;
    }

    /** A 16-bit Bluetooth UUID in the base UUID. */
    public static UUID uuid(int shortUuid) {
        // %08x puts the short value in the first eight hex digits of the base UUID. For example,
        // 0x2A9D gives 00002a9d-0000-1000-8000-00805f9b34fb.
        return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", shortUuid));
    }

    public static void idle() {
        ShadowLooper.idleMainLooper();
    }

    public BluetoothGattCharacteristic characteristic(UUID uuid) {
        // Returns the first service's match from the services the gatt reports, or null when none
        // of them offers the UUID.
        for (BluetoothGattService service : gatt.getServices()) {
            if (service.getCharacteristic(uuid) != null) {
                return service.getCharacteristic(uuid);
            }
        }
        return null;
    }

    /** The scale notifies a value on a characteristic. */
    public void notify(UUID characteristic, byte[] value) {
        BluetoothGattCharacteristic target = characteristic(characteristic);
        // The value is set on the characteristic and also passed to the callback, so the manager
        // sees it either way. The UUID must belong to an attached service, otherwise target is
        // null.
        target.setValue(value);
        shadow.getGattCallback().onCharacteristicChanged(gatt, target, value);
        idle();
    }

    /** The last value the manager wrote to a characteristic or descriptor. */
    public byte[] lastWritten() {
        // The shadow keeps only the latest write, so a test checks each write before the next
        // notify can trigger another.
        return shadow.getLatestWrittenBytes();
    }

    /** The scale drops the link. */
    public void disconnect() {
        // Reports the disconnect for the same address that attach connected, then drains the
        // looper so the manager's cleanup runs.
        shadow.notifyDisconnection(gatt.getDevice().getAddress());
        idle();
    }
}
