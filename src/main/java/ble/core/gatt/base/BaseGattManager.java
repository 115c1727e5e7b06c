/*
 * Owns one BluetoothGatt at a time and turns Android's GATT callbacks into a fixed sequence. The
 * steps are connect, discover, checkServices, then the handler's queued operations, each started
 * only after the callback of the one before, then onDeviceReady. Every callback is reposted to the
 * main thread, so callback-driven state changes happen there in arrival order. The listener hears
 * connection states and errors, and the handler hears the data. Any disconnect, requested or not,
 * ends in onDisconnected, which clears the queue and characteristics and closes the GATT.
 */
package ble.core.gatt.base;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import common.log.Logger;

import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;

/**
 * One GATT connection. It connects to a MAC, discovers the services and lets the subclass's
 * {@link CallbackHandler} find its characteristics, runs the handler's operation queue one step per
 * GATT callback, then reports the device ready. Afterwards reads, writes and notifications go to
 * the handler's hooks. GATT callbacks are handled on the main thread, in the order they arrive.
 */
public abstract class BaseGattManager<T extends BaseListener> {

    public static final String TAG = "BaseGattManager";
    /** Client Characteristic Configuration descriptor, written to turn notifications on or off. */
    public static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final Context context;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Must be set before connect, which reports to it without a null check.
     */
    public T listener;
    /**
     * The GATT the callbacks must belong to; connection-state events from any other BluetoothGatt
     * object are dropped.
     */
    public BluetoothGatt bluetoothGatt;
    /**
     * Decides how disconnect behaves: only a connected link gets a disconnect request, and any
     * other state is closed at once.
     */
    public int connectionState = BluetoothProfile.STATE_DISCONNECTED;
    /** The handler's operations still to run; null once the device is ready or disconnected. */
    public Queue<GattOperation> operations;

    public BaseGattManager(Context context) {
        this.context = context;
    }

    public void setListener(T listener) {
        this.listener = listener;
    }

    /** The subclass's handler for characteristics, operations and data. */
    public abstract CallbackHandler getHandler();

    /**
     * Any earlier GATT is closed first, so its late connection events fail the identity check.
     * autoConnect false asks for a direct connection attempt, and TRANSPORT_LE forces Bluetooth
     * LE.
     */
    public void connect(String address) {
        closeGatt();
        // getRemoteDevice throws IllegalArgumentException for a malformed address.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        connectionState = BluetoothProfile.STATE_CONNECTING;
        listener.onConnectionStateChanged(BluetoothProfile.STATE_CONNECTING);
        bluetoothGatt = device.connectGatt(context, false, bluetoothCallback, BluetoothDevice.TRANSPORT_LE);
    }

    /**
     * Disconnects a connected device; the GATT is closed when the link is down. A connection still
     * being set up is closed at once.
     */
    public void disconnect() {
        // Nothing to do before the first connect or after the GATT is closed.
        if (bluetoothGatt == null) {
            return;
        }
        if (connectionState == BluetoothProfile.STATE_CONNECTED) {
            connectionState = BluetoothProfile.STATE_DISCONNECTING;
            listener.onConnectionStateChanged(BluetoothProfile.STATE_DISCONNECTING);
            // The GATT is closed later, when the STATE_DISCONNECTED callback reaches
            // onDisconnected.
            bluetoothGatt.disconnect();
        } else {
            // Connecting or already disconnecting: the GATT is closed and the disconnect reported
            // here directly, since a closed GATT sends no further callbacks.
            onDisconnected();
        }
    }

    public BluetoothGattCharacteristic findCharacteristic(BluetoothGatt gatt, UUID service, UUID characteristic) {
        BluetoothGattService gattService = gatt.getService(service);
        // Null when the service is absent, so callers need only one null check.
        return gattService == null ? null : gattService.getCharacteristic(characteristic);
    }

    /** Each helper answers whether the request started. */
    public boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        // Short-circuits, so a missing GATT or characteristic answers false without any Bluetooth
        // call.
        return bluetoothGatt != null && characteristic != null && bluetoothGatt.readCharacteristic(characteristic);
    }

    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        return bluetoothGatt != null && characteristic != null && bluetoothGatt.writeCharacteristic(characteristic);
    }

    public boolean enableNotify(BluetoothGattCharacteristic characteristic) {
        return writeConfig(characteristic, true, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
    }

    public boolean disableNotify(BluetoothGattCharacteristic characteristic) {
        return writeConfig(characteristic, false, BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
    }

    /**
     * Notifications need both the local switch and a write to the remote configuration descriptor;
     * the callback of that descriptor write is what steps the operation queue.
     */
    private boolean writeConfig(BluetoothGattCharacteristic characteristic, boolean enable, byte[] value) {
        if (bluetoothGatt == null || characteristic == null
                || !bluetoothGatt.setCharacteristicNotification(characteristic, enable)) {
            return false;
        }
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        if (descriptor == null) {
            return false;
        }
        descriptor.setValue(value);
        // Answers whether the write was queued, not whether the scale accepted it.
        return bluetoothGatt.writeDescriptor(descriptor);
    }

    private boolean start(GattOperation operation) {
        // Any type other than NOTIFY, INDICATE or READ is handled as a write of value.
        switch (operation.type) {
            case GattOperation.NOTIFY:
                return enableNotify(operation.characteristic);
            case GattOperation.INDICATE:
                return writeConfig(operation.characteristic, true, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
            case GattOperation.READ:
                return readCharacteristic(operation.characteristic);
            default:
                if (operation.characteristic == null) {
                    return false;
                }
                // The value is set on the shared characteristic object just before the write, so
                // the write carries this operation's bytes.
                operation.characteristic.setValue(operation.value);
                return writeCharacteristic(operation.characteristic);
        }
    }

    /** Starts the next queued operation; an operation that does not start is skipped. */
    private void nextOperation() {
        // Loops so that an operation which fails to start does not stall the queue; one that
        // starts returns and waits for its callback. For the queue [notify A, read B], the notify
        // starts, onDescriptorWrite starts the read, and onCharacteristicRead finds the queue
        // empty and reports ready.
        while (operations != null) {
            GattOperation operation = operations.poll();
            if (operation == null) {
                // Cleared before onDeviceReady, so writes the listener makes from then on are
                // routed to onWriteComplete.
                operations = null;
                listener.onDeviceReady();
                return;
            }
            if (start(operation)) {
                return;
            }
            Logger.warn(TAG, "operation " + operation.type + " did not start");
        }
    }

    private void closeGatt() {
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
            bluetoothGatt = null;
        }
    }

    private void onDisconnected() {
        // The queue is dropped first, so a callback still waiting in the handler steps nothing;
        // the listener hears DISCONNECTED last, after the state is reset.
        operations = null;
        getHandler().clearCharacteristics();
        closeGatt();
        connectionState = BluetoothProfile.STATE_DISCONNECTED;
        listener.onConnectionStateChanged(BluetoothProfile.STATE_DISCONNECTED);
    }

    private void onServicesFound(BluetoothGatt gatt, int status) {
        // Every failure here disconnects, which ends in onDisconnected like a lost link.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            listener.onError("service discovery failed", status);
            disconnect();
        } else if (getHandler().checkServices(gatt)) {
            Queue<GattOperation> queue = getHandler().buildOperations(gatt);
            // A null queue counts as empty, so the device is ready straight away.
            operations = queue != null ? queue : new LinkedList<GattOperation>();
            nextOperation();
        } else {
            listener.onError("device does not have the required services", BluetoothGatt.GATT_FAILURE);
            disconnect();
        }
    }

    public final BluetoothGattCallback bluetoothCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Android delivers these on a binder thread; reposting puts them in line with the
            // other callbacks on the main thread.
            mainHandler.post(() -> {
                // Drops events from a GATT that a later connect or disconnect has already closed.
                if (gatt != bluetoothGatt) {
                    return;
                }
                if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                    connectionState = BluetoothProfile.STATE_CONNECTED;
                    listener.onConnectionStateChanged(BluetoothProfile.STATE_CONNECTED);
                    // A discovery that does not even start is handled as a failed discovery: an
                    // error, then a disconnect.
                    if (!gatt.discoverServices()) {
                        onServicesFound(gatt, BluetoothGatt.GATT_FAILURE);
                    }
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // An unexpected drop is reported as an error before the disconnected state.
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        listener.onError("connection lost", status);
                    }
                    onDisconnected();
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            mainHandler.post(() -> onServicesFound(gatt, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // The value is taken now and set back in the posted step, since the same
            // characteristic object can receive a newer value before that step runs.
            final byte[] value = characteristic.getValue();
            mainHandler.post(() -> {
                // A failed read is not passed on, but the queue still advances.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    characteristic.setValue(value);
                    getHandler().onReadResult(gatt, characteristic);
                }
                nextOperation();
            });
        }

        /**
         * A write from the operation queue reports onWriteResult and steps the queue; later writes
         * report onWriteComplete, which the subclasses use to send their next queued packet.
         */
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            mainHandler.post(() -> {
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    Logger.warn(TAG, "write " + characteristic.getUuid() + " failed: " + status);
                }
                // Once the queue is done, every write confirmation, failed or not, goes to
                // onWriteComplete.
                if (operations == null) {
                    getHandler().onWriteComplete(gatt, characteristic);
                    return;
                }
                // During the queue only a successful write reaches onWriteResult; either way, the
                // next operation starts.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    getHandler().onWriteResult(gatt, characteristic);
                }
                nextOperation();
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Captured for the same reason as in onCharacteristicRead: notifications can follow
            // each other faster than the main thread runs the posted steps.
            final byte[] value = characteristic.getValue();
            mainHandler.post(() -> {
                characteristic.setValue(value);
                getHandler().onNotify(gatt, characteristic);
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            mainHandler.post(() -> {
                // Steps the queue whatever the status of the descriptor write.
                getHandler().onDescriptorWrite(gatt, descriptor);
                nextOperation();
            });
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            // MTU changes do not step the queue.
            mainHandler.post(() -> getHandler().onMtuChanged(gatt, mtu, status));
        }
    };

    /**
     * The subclass's side of the connection: which characteristics it needs, what runs before the
     * device is ready, and what it does with the data.
     */
    public abstract class CallbackHandler {

        /** Finds the characteristics; false means the device is not supported. */
        public abstract boolean checkServices(BluetoothGatt gatt);

        /** The operations run, in order, once checkServices has succeeded. */
        public abstract Queue<GattOperation> buildOperations(BluetoothGatt gatt);

        /** Forgets the characteristics when the link is down. */
        public abstract void clearCharacteristics();

        /**
         * The hooks do nothing by default, so a subclass overrides only those it needs; all of
         * them run on the main thread, as CallbackHandler is an inner class reached through the
         * manager's posted steps.
         */
        public void onReadResult(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        }

        public void onWriteResult(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        }

        public void onWriteComplete(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        }

        public void onNotify(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        }

        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor) {
        }

        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        }
    }

    /** One step of the queue run before the device is ready. */
    public static class GattOperation {
        /**
         * Type codes read by start; an unknown code is handled like WRITE.
         */
        public static final int NOTIFY = 1;
        public static final int INDICATE = 2;
        public static final int READ = 3;
        public static final int WRITE = 4;

        public final int type;
        public final BluetoothGattCharacteristic characteristic;
        public final byte[] value;

        /**
         * value is used only for WRITE; the factories below pass null for the other types.
         */
        public GattOperation(int type, BluetoothGattCharacteristic characteristic, byte[] value) {
            this.type = type;
            this.characteristic = characteristic;
            this.value = value;
        }

        public static GattOperation notifyOf(BluetoothGattCharacteristic characteristic) {
            return new GattOperation(NOTIFY, characteristic, null);
        }

        public static GattOperation indicateOf(BluetoothGattCharacteristic characteristic) {
            return new GattOperation(INDICATE, characteristic, null);
        }

        public static GattOperation read(BluetoothGattCharacteristic characteristic) {
            return new GattOperation(READ, characteristic, null);
        }

        /**
         * The array is kept as given and set on the characteristic only when the operation starts.
         */
        public static GattOperation write(BluetoothGattCharacteristic characteristic, byte[] value) {
            return new GattOperation(WRITE, characteristic, value);
        }
    }
}
