/*
 * Serializes outgoing GATT writes to the device over one write characteristic and passes
 * everything the device sends back to a listener. writeData wraps the bytes and the write
 * characteristic in a packet, queues it and calls sendNext. sendNext starts a queued write only
 * while no write is pending. The Callback's onWriteComplete clears the pending value and calls
 * sendNext again, so queued packets go out one at a time and in order. checkServices finds the
 * notify and write characteristics, buildOperations subscribes to notifications on the notify one,
 * and read, write and notify results all reach listener.onValue.
 */
package app.scale.va;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import ble.core.gatt.base.BaseGattManager;
import ble.core.gatt.base.BaseListener;
import common.log.Logger;
import app.scale.bean.GattPacket;
import scale.ble.uuid.GattUuids;

import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

public class GattWriter extends BaseGattManager<GattWriter.DataListener> {

    /**
     * Set by Callback.checkServices and cleared by clearCharacteristics; writeData drops every
     * value while it is null.
     */
    public BluetoothGattCharacteristic writeCharacteristic;
    public BluetoothGattCharacteristic notifyCharacteristic;

    /**
     * Packets waiting for the previous write to finish; sendNext takes one per onWriteComplete,
     * and nothing here bounds the queue's size.
     */
    public ConcurrentLinkedQueue<GattPacket> writeQueue = new ConcurrentLinkedQueue<>();

    /**
     * Receives only the characteristic, not which event (read, write result or notification)
     * produced it.
     */
    public interface DataListener extends BaseListener {
        void onValue(BluetoothGattCharacteristic characteristic);
    }

    /** The service and its notify and write characteristics; FFF0 with FFF1 and FFF2 by default. */
    public final UUID serviceUuid;
    public final UUID notifyUuid;
    public final UUID writeUuid;

    /**
     * Uses the default service and characteristic UUIDs from GattUuids.
     */
    public GattWriter(Context context) {
        this(context, GattUuids.serviceFff0, GattUuids.characteristicFff1, GattUuids.characteristicFff2);
    }

    public GattWriter(Context context, UUID serviceUuid, UUID notifyUuid, UUID writeUuid) {
        super(context);
        this.serviceUuid = serviceUuid;
        this.notifyUuid = notifyUuid;
        this.writeUuid = writeUuid;
    }

    /**
     * Without a write characteristic (before discovery succeeds, or after clearCharacteristics),
     * the value is only logged and never queued.
     */
    public void writeData(byte[] value) {
        if (writeCharacteristic != null) {
            GattPacket packet = new GattPacket();
            packet.setCharacteristic(writeCharacteristic);
            packet.setValue(value);
            writeQueue.add(packet);
            sendNext();
        } else {
            Logger.debug("ScaleVAManager", "writeBleData发送命令时scaleWriteBgc为null");
        }
    }

    public byte[] pendingBytes;

    /**
     * pendingBytes holds the value in flight until onWriteComplete, so sendNext sends nothing
     * meanwhile. A write that does not start, or a null value, leaves the guard unset.
     */
    public final void writeValue(BluetoothGattCharacteristic characteristic, byte[] value){
        if (value != null) {
            pendingBytes = value;
        }
        characteristic.setValue(value);
        if (!writeCharacteristic(characteristic)) {
            pendingBytes = null;
        }
    }

    /**
     * Example: writeData(A), writeData(B), writeData(C) in a row; A is sent and sets pendingBytes,
     * B and C only wait in the queue, and B goes out when A's onWriteComplete runs.
     */
    public final void sendNext() {
        if (pendingBytes == null) {
            if (!writeQueue.isEmpty()) {
                GattPacket packet = writeQueue.poll();
                writeValue(packet.getCharacteristic(), packet.getValue());
            } else {
                pendingBytes = null;
            }
        }
    }

    /**
     * The one handler instance that getHandler returns on every call.
     */
    public BaseGattManager<GattWriter.DataListener>.CallbackHandler callback = new Callback(this);
    @Override
    public CallbackHandler getHandler() {
        return callback;
    }

    public class Callback extends CallbackHandler {
        private final GattWriter writer;

        public Callback(GattWriter writer) {
            this.writer = writer;
        }

        @Override
        public Queue<GattOperation> buildOperations(BluetoothGatt bgc) {
            Queue<GattOperation> operationQueue = new LinkedList<>();
            // Uses the notify characteristic found in checkServices, so it is null
            // unless discovery found it.
            operationQueue.add(GattOperation.notifyOf(writer.notifyCharacteristic));
            return operationQueue;
        }

        @Override
        public boolean checkServices(BluetoothGatt bgc) {
            UUID serviceUUID = writer.serviceUuid;
            bgc.getService(serviceUUID);
            writer.notifyCharacteristic = writer.findCharacteristic(bgc, serviceUUID, writer.notifyUuid);
            writer.writeCharacteristic = writer.findCharacteristic(bgc, serviceUUID, writer.writeUuid);
            // Succeeds only when both the notify (FFF1) and the write (FFF2) characteristic are
            // present in the service (FFF0).
            return writer.notifyCharacteristic != null && writer.writeCharacteristic != null;
        }

        /**
         * Read results, write results and notifications all go to the same onValue with the
         * characteristic carrying the value.
         */
        @Override
        public void onReadResult(BluetoothGatt bgc, BluetoothGattCharacteristic characteristic) {
            writer.listener.onValue(characteristic);
        }

        @Override
        public void onWriteResult(BluetoothGatt bgc, BluetoothGattCharacteristic characteristic) {
            writer.listener.onValue(characteristic);
        }

        @Override
        public void onNotify(BluetoothGatt bgc, BluetoothGattCharacteristic characteristic) {
            writer.listener.onValue(characteristic);
        }

        /**
         * Clearing the guard before sendNext is what lets the next queued packet start; without it
         * the queue would stay blocked.
         */
        @Override
        public void onWriteComplete(BluetoothGatt bgc, BluetoothGattCharacteristic characteristic) {
            writer.pendingBytes = null;
            writer.sendNext();
        }

        /**
         * Clearing pendingBytes keeps a write that was lost along with the link from blocking
         * sendNext later; packets still in writeQueue are kept.
         */
        @Override
        public void clearCharacteristics() {
            writer.pendingBytes = null;
            writer.notifyCharacteristic = null;
            writer.writeCharacteristic = null;
        }
    }
}
