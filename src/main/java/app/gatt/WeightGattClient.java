/*
 * Minimal GATT client for a weight device. It exposes a service and its notify and write
 * characteristics through static accessors used by WeightCallback. Values are written directly,
 * with no tracking of an outstanding write. commandQueue holds GattPackets that are sent one per
 * completed write through drainQueue.
 */
package app.gatt;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import ble.core.gatt.base.BaseGattManager;
import ble.core.gatt.base.BaseListener;
import app.scale.bean.GattPacket;

import java.util.concurrent.ConcurrentLinkedQueue;

public class WeightGattClient extends BaseGattManager<WeightGattClient.CharacteristicListener> {
    public final BaseGattManager<CharacteristicListener>.CallbackHandler callbackHandler;
    public BluetoothGattService service;
    public BluetoothGattCharacteristic notifyCharacteristic;
    public BluetoothGattCharacteristic writeCharacteristic;
    /**
     * There is no pending marker here, so packets leave this queue only when a write completes and
     * drainQueue runs.
     */
    public ConcurrentLinkedQueue<GattPacket> commandQueue = new ConcurrentLinkedQueue<>();

    public WeightGattClient(Context context) {
        super(context);
        this.callbackHandler = new WeightCallback(this);
    }

    public static BluetoothGattCharacteristic setNotifyCharacteristic(WeightGattClient client, BluetoothGattCharacteristic characteristic) {
        client.notifyCharacteristic = characteristic;
        return characteristic;
    }

    public static BluetoothGattCharacteristic getWriteCharacteristic(WeightGattClient client) {
        return client.writeCharacteristic;
    }

    public static BluetoothGattCharacteristic setWriteCharacteristic(WeightGattClient client, BluetoothGattCharacteristic characteristic) {
        client.writeCharacteristic = characteristic;
        return characteristic;
    }

    /**
     * This and the two other listener getters all return the same listener field.
     */
    public static BaseListener getNotifyListener(WeightGattClient client) {
        return client.listener;
    }

    public static BaseListener getWriteListener(WeightGattClient client) {
        return client.listener;
    }

    public static BaseListener getCharacteristicReadListener(WeightGattClient client) {
        return client.listener;
    }

    public static void drainQueue(WeightGattClient client) {
        client.sendNextCommand();
    }

    public static BluetoothGattService getService(WeightGattClient client) {
        return client.service;
    }

    public static BluetoothGattService setService(WeightGattClient client, BluetoothGattService service) {
        client.service = service;
        return service;
    }

    public static BluetoothGattCharacteristic getNotifyCharacteristic(WeightGattClient client) {
        return client.notifyCharacteristic;
    }

    @Override
    public BaseGattManager<CharacteristicListener>.CallbackHandler getHandler() {
        return this.callbackHandler;
    }

    /**
     * The boolean result of writeCharacteristic is discarded, so callers cannot tell whether the
     * write started.
     */
    public final void writeCommand(BluetoothGattCharacteristic characteristic, byte[] value) {
        characteristic.setValue(value);
        writeCharacteristic(characteristic);
    }

    /**
     * Sends at most one packet per call and does nothing on an empty queue; the next packet waits
     * for the following write completion.
     */
    public final void sendNextCommand() {
        if (!this.commandQueue.isEmpty()) {
            GattPacket next = this.commandQueue.poll();
            writeCommand(next.getCharacteristic(), next.getValue());
        }
    }

    public interface CharacteristicListener extends BaseListener {
        void onCharacteristicChanged(BluetoothGattCharacteristic bluetoothGattCharacteristic);
    }
}
