/*
 * Pairs a Bluetooth characteristic with the bytes to write to it, so that a write can be queued
 * and issued later.
 */
package app.scale.bean;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * One queued write: the characteristic and the value to put on it.
 */
public class GattPacket {

    public BluetoothGattCharacteristic characteristic;
    public byte[] value;

    public BluetoothGattCharacteristic getCharacteristic() {
        return characteristic;
    }

    public void setCharacteristic(BluetoothGattCharacteristic characteristic) {
        this.characteristic = characteristic;
    }

    public byte[] getValue() {
        return value;
    }

    /**
     * Stores the array reference as given, so changing that array before the write changes what
     * gets written.
     */
    public void setValue(byte[] value) {
        this.value = value;
    }
}
