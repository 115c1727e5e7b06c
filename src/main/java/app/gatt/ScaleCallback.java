/*
 * Implements the connection-time callbacks for the scale client. It works out which of two service
 * layouts the device exposes and stores the characteristics it finds on the owning ScaleGattClient
 * through that class's static setters. From those it builds the queue of subscribe, read and write
 * steps to run after discovery, so buildOperations depends on checkServices having stored them
 * first. Notify, read and write results all go to the owner's single listener, and each finished
 * write advances the owner's command queue.
 */
package app.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import ble.core.gatt.base.BaseGattManager;
import ble.core.gatt.base.BaseGattManager.GattOperation;
import scale.ble.uuid.GattUuids;

import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;

public class ScaleCallback extends BaseGattManager<ScaleGattClient.ScaleListener>.CallbackHandler {
    public final ScaleGattClient owner;

    public ScaleCallback(ScaleGattClient client) {
        // Qualified superclass constructor call: the inherited inner handler class gets this
        // client as its enclosing instance, and owner keeps a typed reference to the same client.
        client.super();
        this.owner = client;
    }

    @Override
    public Queue<GattOperation> buildOperations(BluetoothGatt gatt) {
        // Steps are queued in a fixed order. The notify on measure comes first. Then, for each
        // characteristic that is present, come the indicate on history, the read of unit and a
        // fixed two-byte write to setting. The serviceFff0 branch of checkServices assigns none of
        // those three.
        Queue<GattOperation> queue = new LinkedList<>();
        // Added unconditionally; checkServices reports failure when the measure characteristic is
        // missing.
        queue.add(GattOperation.notifyOf(ScaleGattClient.getMeasureCharacteristic(this.owner)));
        if (ScaleGattClient.getHistoryCharacteristic(this.owner) != null) {
            queue.add(GattOperation.indicateOf(ScaleGattClient.getHistoryCharacteristic(this.owner)));
        }
        if (ScaleGattClient.getUnitCharacteristic(this.owner) != null) {
            queue.add(GattOperation.read(ScaleGattClient.getUnitCharacteristic(this.owner)));
        }
        if (ScaleGattClient.getSettingCharacteristic(this.owner) != null) {
            queue.add(GattOperation.write(ScaleGattClient.getSettingCharacteristic(this.owner), new byte[]{66, 4}));
        }
        return queue;
    }

    @Override
    public boolean checkServices(BluetoothGatt gatt) {
        boolean servicesFound = false;
        UUID serviceUuidFff0 = GattUuids.serviceFff0;
        boolean hasFff0 = gatt.getService(serviceUuidFff0) != null;
        // The battery-level lookup runs before the layout check, so realtimeCharacteristic is
        // assigned, possibly to null, on both layouts.
        ScaleGattClient.setRealtimeCharacteristic(this.owner, this.owner.findCharacteristic(gatt, GattUuids.serviceBattery, GattUuids.characteristicBatteryLevel));
        // On the serviceFff0 layout the listener's onInitDone fires before the FFF1 and FFF2
        // lookups, so at that moment measure and control are not yet stored.
        if (hasFff0) {
            ((ScaleGattClient.ScaleListener) ScaleGattClient.getReadyListener(this.owner)).onInitDone();
            ScaleGattClient.setMeasureCharacteristic(this.owner, this.owner.findCharacteristic(gatt, serviceUuidFff0, GattUuids.characteristicFff1));
            ScaleGattClient.setControlCharacteristic(this.owner, this.owner.findCharacteristic(gatt, serviceUuidFff0, GattUuids.characteristicFff2));
            // If this fixed-UUID service is absent, extraCharacteristic is left as it was.
            BluetoothGattService infoService = gatt.getService(UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb"));
            if (infoService != null) {
                ScaleGattClient.setExtraCharacteristic(this.owner, infoService.getCharacteristic(UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb")));
            }
        } else {
            // The serviceFfe0 layout fills six roles. Unit comes from the device-name
            // characteristic of the generic access service, not from serviceFfe0.
            UUID alternateService = GattUuids.serviceFfe0;
            ScaleGattClient.setMeasureCharacteristic(this.owner, this.owner.findCharacteristic(gatt, alternateService, GattUuids.characteristicFfe1));
            ScaleGattClient.setControlCharacteristic(this.owner, this.owner.findCharacteristic(gatt, alternateService, GattUuids.characteristicFfe3));
            ScaleGattClient.setHistoryCharacteristic(this.owner, this.owner.findCharacteristic(gatt, alternateService, GattUuids.characteristicFfe2));
            ScaleGattClient.setCmdCharacteristic(this.owner, this.owner.findCharacteristic(gatt, alternateService, GattUuids.characteristicFfe4));
            ScaleGattClient.setUnitCharacteristic(this.owner, this.owner.findCharacteristic(gatt, GattUuids.serviceGenericAccess, GattUuids.characteristicDeviceName));
            ScaleGattClient.setSettingCharacteristic(this.owner, this.owner.findCharacteristic(gatt, alternateService, GattUuids.characteristicFfe5));
        }
        // The vendor service is checked on either layout. When present, it stores the ack
        // characteristic and calls onConnectedReady, even if the measure or control check below
        // then fails.
        UUID vendorService = GattUuids.vendorUuidA;
        if (gatt.getService(vendorService) != null) {
            ScaleGattClient.setAckCharacteristic(this.owner, this.owner.findCharacteristic(gatt, vendorService, GattUuids.vendorUuidB));
            ((ScaleGattClient.ScaleListener) ScaleGattClient.getHeartListener(this.owner)).onConnectedReady();
        }
        // Only measure and control are required; every other characteristic is optional. Example:
        // on serviceFfe0 with FFE1 found but FFE3 missing, the result is false.
        if (!(ScaleGattClient.getMeasureCharacteristic(this.owner) == null || ScaleGattClient.getControlCharacteristic(this.owner) == null)) {
            servicesFound = true;
        }
        return servicesFound;
    }

    /**
     * Every listener getter returns the same listener field, so notifications, write results and
     * read results all reach one onCharacteristicChanged. The receiver can tell them apart only by
     * the characteristic.
     */
    @Override
    public void onNotify(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        ((ScaleGattClient.ScaleListener) ScaleGattClient.getNotifyListener(this.owner)).onCharacteristicChanged(characteristic);
    }

    @Override
    public void onWriteResult(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        ((ScaleGattClient.ScaleListener) ScaleGattClient.getErrorListener(this.owner)).onCharacteristicChanged(characteristic);
    }

    @Override
    public void onReadResult(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        ((ScaleGattClient.ScaleListener) ScaleGattClient.getAckListener(this.owner)).onCharacteristicChanged(characteristic);
    }

    /**
     * Each finished write releases the next queued command, or clears the owner's pending marker
     * when the queue is empty.
     */
    @Override
    public void onWriteComplete(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        ScaleGattClient.advanceQueue(this.owner);
    }

    /**
     * Nulls the roles checkServices can assign, so any role the next discovery does not set starts
     * as null; ack and extra are not reset here.
     */
    @Override
    public void clearCharacteristics() {
        ScaleGattClient.setMeasureCharacteristic(this.owner, null);
        ScaleGattClient.setControlCharacteristic(this.owner, null);
        ScaleGattClient.setHistoryCharacteristic(this.owner, null);
        ScaleGattClient.setCmdCharacteristic(this.owner, null);
        ScaleGattClient.setUnitCharacteristic(this.owner, null);
        ScaleGattClient.setSettingCharacteristic(this.owner, null);
        ScaleGattClient.setRealtimeCharacteristic(this.owner, null);
    }
}
