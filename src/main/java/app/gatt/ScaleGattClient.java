/*
 * Manages GATT traffic to a scale device on top of BaseGattManager. It holds the characteristics
 * found by its ScaleCallback handler and serialises most writes so that one is in flight at a
 * time. pendingValue marks an outstanding write: writeCmd, writeAck and writeControl send at once
 * when it is null and otherwise append a GattPacket to commandQueue. When a write completes, the
 * handler calls advanceQueue, which sends the next packet or clears pendingValue once the queue is
 * empty. The static accessors let the handler read and set a given client's state.
 */
package app.gatt;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import ble.core.gatt.base.BaseGattManager;
import ble.core.gatt.base.BaseListener;
import app.scale.bean.GattPacket;
import scale.ble.uuid.GattUuids;

import java.util.concurrent.ConcurrentLinkedQueue;

public class ScaleGattClient extends BaseGattManager<ScaleGattClient.ScaleListener> {
    /**
     * Created once in the constructor and returned by getHandler; it reads and writes this
     * client's characteristic fields.
     */
    public final BaseGattManager<ScaleListener>.CallbackHandler callbackHandler;
    public BluetoothGattCharacteristic controlCharacteristic;
    public BluetoothGattCharacteristic cmdCharacteristic;
    public BluetoothGattCharacteristic ackCharacteristic;
    public BluetoothGattCharacteristic settingCharacteristic;
    public BluetoothGattCharacteristic realtimeCharacteristic;
    public BluetoothGattCharacteristic historyCharacteristic;
    public BluetoothGattCharacteristic measureCharacteristic;
    public BluetoothGattCharacteristic unitCharacteristic;
    public BluetoothGattCharacteristic extraCharacteristic;
    /**
     * Writes that arrived while another was outstanding, kept in arrival order; each write
     * completion removes one.
     */
    public ConcurrentLinkedQueue<GattPacket> commandQueue = new ConcurrentLinkedQueue<>();
    /**
     * Only its nullness matters. Non-null means a write is outstanding and new writes must queue;
     * the array contents are never read.
     */
    public byte[] pendingValue;

    public ScaleGattClient(Context context) {
        super(context);
        this.callbackHandler = new ScaleCallback(this);
    }

    /**
     * All five listener getters return the same listener field; their names only label which
     * callback uses them.
     */
    public static BaseListener getHeartListener(ScaleGattClient client) {
        return client.listener;
    }

    public static BaseListener getAckListener(ScaleGattClient client) {
        return client.listener;
    }

    public static BaseListener getErrorListener(ScaleGattClient client) {
        return client.listener;
    }

    public static BaseListener getNotifyListener(ScaleGattClient client) {
        return client.listener;
    }

    /**
     * Called from the handler's write-complete callback to move the queue on.
     */
    public static void advanceQueue(ScaleGattClient client) {
        client.sendNextCommand();
    }

    public static BluetoothGattCharacteristic getMeasureCharacteristic(ScaleGattClient client) {
        return client.measureCharacteristic;
    }

    public static BluetoothGattCharacteristic setMeasureCharacteristic(ScaleGattClient client, BluetoothGattCharacteristic characteristic) {
        client.measureCharacteristic = characteristic;
        return characteristic;
    }

    public static BluetoothGattCharacteristic getControlCharacteristic(ScaleGattClient client) {
        return client.controlCharacteristic;
    }

    public static BluetoothGattCharacteristic setControlCharacteristic(ScaleGattClient client, BluetoothGattCharacteristic characteristic) {
        client.controlCharacteristic = characteristic;
        return characteristic;
    }

    public static BluetoothGattCharacteristic setExtraCharacteristic(ScaleGattClient client, BluetoothGattCharacteristic characteristic) {
        client.extraCharacteristic = characteristic;
        return characteristic;
    }

    public static BluetoothGattCharacteristic getHistoryCharacteristic(ScaleGattClient client) {
        return client.historyCharacteristic;
    }

    public static BluetoothGattCharacteristic setHistoryCharacteristic(ScaleGattClient client, BluetoothGattCharacteristic characteristic) {
        client.historyCharacteristic = characteristic;
        return characteristic;
    }

    public static BluetoothGattCharacteristic setCmdCharacteristic(ScaleGattClient client, BluetoothGattCharacteristic characteristic) {
        client.cmdCharacteristic = characteristic;
        return characteristic;
    }

    public static BluetoothGattCharacteristic getUnitCharacteristic(ScaleGattClient client) {
        return client.unitCharacteristic;
    }

    public static BluetoothGattCharacteristic setUnitCharacteristic(ScaleGattClient client, BluetoothGattCharacteristic characteristic) {
        client.unitCharacteristic = characteristic;
        return characteristic;
    }

    public static BluetoothGattCharacteristic getSettingCharacteristic(ScaleGattClient client) {
        return client.settingCharacteristic;
    }

    public static BluetoothGattCharacteristic setSettingCharacteristic(ScaleGattClient client, BluetoothGattCharacteristic characteristic) {
        client.settingCharacteristic = characteristic;
        return characteristic;
    }

    public static BluetoothGattCharacteristic setAckCharacteristic(ScaleGattClient client, BluetoothGattCharacteristic characteristic) {
        client.ackCharacteristic = characteristic;
        return characteristic;
    }

    public static BluetoothGattCharacteristic setRealtimeCharacteristic(ScaleGattClient client, BluetoothGattCharacteristic characteristic) {
        client.realtimeCharacteristic = characteristic;
        return characteristic;
    }

    public static BaseListener getReadyListener(ScaleGattClient client) {
        return client.listener;
    }

    @Override
    public BaseGattManager<ScaleListener>.CallbackHandler getHandler() {
        return this.callbackHandler;
    }

    /**
     * Returns false without reading when no battery-level characteristic was found; otherwise
     * returns whether the read started.
     */
    public boolean readRealtime() {
        if (this.realtimeCharacteristic != null) {
            return readCharacteristic(this.realtimeCharacteristic);
        }
        return false;
    }

    /**
     * Does nothing when the extra characteristic is absent, and gives no sign of whether the read
     * started.
     */
    public void readExtra() {
        if (this.extraCharacteristic != null) {
            readCharacteristic(this.extraCharacteristic);
        }
    }

    // Falls back to the control characteristic when no command characteristic exists.
    public void writeCmd(byte[] value) {
        BluetoothGattCharacteristic target = this.cmdCharacteristic != null ? this.cmdCharacteristic : this.controlCharacteristic;
        if (target != null) {
            // Sends immediately when no write is outstanding. Otherwise the value is wrapped with
            // its target and waits in commandQueue until sendNextCommand takes it.
            if (this.pendingValue == null) {
                writeValue(target, value);
                return;
            }
            GattPacket pending = new GattPacket();
            pending.setCharacteristic(target);
            pending.setValue(value);
            this.commandQueue.add(pending);
        }
    }

    /**
     * Same queueing rule as writeCmd, but the value is dropped without notice when no ack
     * characteristic was found.
     */
    public void writeAck(byte[] value) {
        if (this.ackCharacteristic != null) {
            if (this.pendingValue == null) {
                writeValue(this.ackCharacteristic, value);
                return;
            }
            GattPacket pending = new GattPacket();
            pending.setCharacteristic(this.ackCharacteristic);
            pending.setValue(value);
            this.commandQueue.add(pending);
        }
    }

    /**
     * Skips pendingValue and commandQueue entirely. It writes at once even while another write is
     * outstanding and does not mark itself pending, yet its completion callback still runs
     * advanceQueue.
     */
    public void writeSetting(byte[] value) {
        BluetoothGattCharacteristic target = this.settingCharacteristic != null ? this.settingCharacteristic : this.controlCharacteristic;
        if (target != null) {
            target.setValue(value);
            writeCharacteristic(target);
        }
    }

    public void writeControl(byte[] value) {
        if (this.controlCharacteristic != null) {
            if (this.pendingValue == null) {
                writeValue(this.controlCharacteristic, value);
                return;
            }
            // The characteristic's value is set here as well as stored in the packet; writeValue
            // sets it again from the packet when the queued write is sent.
            this.controlCharacteristic.setValue(value);
            GattPacket pending = new GattPacket();
            pending.setCharacteristic(this.controlCharacteristic);
            pending.setValue(value);
            this.commandQueue.add(pending);
        }
    }

    /**
     * An empty queue means the outstanding write was the last one, so pendingValue is cleared and
     * the next write call sends directly. Example: with two packets queued behind a write, the
     * first two completions send them and the third clears the marker.
     */
    public final void sendNextCommand() {
        if (!this.commandQueue.isEmpty()) {
            GattPacket next = this.commandQueue.poll();
            writeValue(next.getCharacteristic(), next.getValue());
            return;
        }
        this.pendingValue = null;
    }

    // While pendingValue is set, further writes are queued until this one completes.
    public final void writeValue(BluetoothGattCharacteristic characteristic, byte[] value) {
        // A null value does not set the marker, so later writes do not wait on a null write; the
        // characteristic still receives the null value.
        if (value != null) {
            this.pendingValue = value;
        }
        characteristic.setValue(value);
        // If the write does not start, pendingValue is cleared so later writes are not held behind
        // it.
        if (!writeCharacteristic(characteristic)) {
            this.pendingValue = null;
        }
        // onWeightDone fires as soon as a write to the vendorUuidB characteristic is issued,
        // whether the write started or not, before any completion callback.
        if (characteristic.getUuid().toString().equals(GattUuids.vendorUuidB.toString())) {
            this.listener.onWeightDone();
        }
    }

    /**
     * Callbacks raised by this client and its handler: onInitDone and onConnectedReady come from
     * service discovery, and onWeightDone comes from writeValue.
     */
    public interface ScaleListener extends BaseListener {
        void onCharacteristicChanged(BluetoothGattCharacteristic bluetoothGattCharacteristic);

        void onConnectedReady();

        void onInitDone();

        void onWeightDone();
    }
}
