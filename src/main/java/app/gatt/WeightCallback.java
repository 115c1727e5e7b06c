/*
 * Connection callbacks for the weight client. Discovery looks for serviceFff0 and stores its FFF1
 * notify and FFF2 write characteristics on the owning WeightGattClient. The only post-discovery
 * step is enabling notifications on FFF1. Notify, read and write results all reach the owner's
 * single listener, and each completed write sends at most one queued packet.
 */
package app.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import ble.core.gatt.base.BaseGattManager;
import ble.core.gatt.base.BaseGattManager.GattOperation;
import scale.ble.uuid.GattUuids;

import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;

public class WeightCallback extends BaseGattManager<WeightGattClient.CharacteristicListener>.CallbackHandler {
    public final WeightGattClient owner;

    public WeightCallback(WeightGattClient client) {
        client.super();
        this.owner = client;
    }

    @Override
    public Queue<GattOperation> buildOperations(BluetoothGatt gatt) {
        Queue<GattOperation> queue = new LinkedList<>();
        queue.add(GattOperation.notifyOf(WeightGattClient.getNotifyCharacteristic(this.owner)));
        return queue;
    }

    @Override
    public boolean checkServices(BluetoothGatt gatt) {
        UUID serviceId = GattUuids.serviceFff0;
        // The service itself is stored too, so it becomes null when serviceFff0 is missing, and
        // the characteristic lookups are then skipped.
        WeightGattClient.setService(this.owner, gatt.getService(serviceId));
        if (WeightGattClient.getService(this.owner) != null) {
            WeightGattClient.setNotifyCharacteristic(this.owner, this.owner.findCharacteristic(gatt, serviceId, GattUuids.characteristicFff1));
            WeightGattClient.setWriteCharacteristic(this.owner, this.owner.findCharacteristic(gatt, serviceId, GattUuids.characteristicFff2));
        }
        // Both characteristics are required; if either is missing, discovery fails.
        if (WeightGattClient.getNotifyCharacteristic(this.owner) == null || WeightGattClient.getWriteCharacteristic(this.owner) == null) {
            return false;
        }
        return true;
    }

    /**
     * The three listener getters return the same listener field, so the receiver tells notify,
     * write and read results apart only by the characteristic.
     */
    @Override
    public void onNotify(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        ((WeightGattClient.CharacteristicListener) WeightGattClient.getCharacteristicReadListener(this.owner)).onCharacteristicChanged(characteristic);
    }

    @Override
    public void onWriteResult(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        ((WeightGattClient.CharacteristicListener) WeightGattClient.getWriteListener(this.owner)).onCharacteristicChanged(characteristic);
    }

    @Override
    public void onReadResult(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        ((WeightGattClient.CharacteristicListener) WeightGattClient.getNotifyListener(this.owner)).onCharacteristicChanged(characteristic);
    }

    @Override
    public void onWriteComplete(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        WeightGattClient.drainQueue(this.owner);
    }

    /**
     * Clears only the two characteristics; the stored service is kept.
     */
    @Override
    public void clearCharacteristics() {
        WeightGattClient.setNotifyCharacteristic(this.owner, null);
        WeightGattClient.setWriteCharacteristic(this.owner, null);
    }
}
