/*
 * Template for a connection manager. A subclass supplies the GATT manager and overrides the empty
 * hooks. This class attaches itself as that manager's listener and maps its callbacks to
 * broadcasts. connectDevice sets the order: record the address, build and attach the GATT manager,
 * prepare the decoder and the service, and only then connect. The connected flag makes
 * flushUserList run once per drop of a live link.
 */
package app.sdk.ble.base.manager;

import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.broadcast.ScaleBroadcaster;
import ble.core.gatt.base.BaseGattManager;
import ble.core.gatt.base.BaseListener;
import common.log.Logger;

/**
 * Base of the scale connection managers. It creates the subclass's GATT manager, connects it, and
 * turns what the GATT manager reports into local broadcasts (through ScaleBroadcaster): connection state
 * (BROADCAST_CONNECTION_STATE: 2 connecting, 1 connected, 3 disconnecting, 0 disconnected),
 * errors (BROADCAST_ERROR) and start of interaction (BROADCAST_ON_START_INTERACTING), each with
 * the device address.
 */
public abstract class BaseServiceManager implements BaseListener {

    public static final String TAG = "BaseServiceManager";

    public Context context;
    /**
     * Bound to the main looper, so work posted to it runs on the UI thread.
     */
    public Handler handler = new Handler(Looper.getMainLooper());
    public String deviceAddress;
    /** True from the link being up until it is down. */
    public boolean connected;
    public boolean started;
    public BaseGattManager gattManager;

    protected BaseServiceManager() {
    }

    public BaseServiceManager(Context context) {
        this.context = context;
    }

    /** Creates (once) the GATT manager this manager drives. */
    public abstract BaseGattManager getCommandHandler();

    /**
     * Creates the GATT manager, starts the data side (initDataProcessor, onStartService), then
     * connects the GATT manager to the address.
     */
    @SuppressWarnings("unchecked")
    public void connectDevice(String address) {
        // Stored first because every broadcast built in the callbacks reads it.
        deviceAddress = address;
        gattManager = getCommandHandler();
        // Attached before connect, so the first state change already reaches this class.
        gattManager.setListener(this);
        initDataProcessor();
        onStartService();
        gattManager.connect(address);
    }

    /** Builds the decoder for the device being connected. */
    public void initDataProcessor() {
    }

    public void onStartService() {
    }

    /** Runs when the device is ready for commands. */
    public void onConnected() {
    }

    /** Hands on measurements still pending; runs when the link goes down. */
    public void flushUserList() {
    }

    /** Runs when the manager is released; the subclasses disconnect and clear their own state. */
    public void onDestroy() {
    }

    @Override
    public void onConnectionStateChanged(int state) {
        // Maps platform states to the broadcast codes: STATE_CONNECTED (2) becomes 1 and
        // STATE_CONNECTING (1) becomes 2.
        int broadcastState;
        switch (state) {
            case BluetoothProfile.STATE_CONNECTED:
                connected = true;
                broadcastState = 1;
                break;
            case BluetoothProfile.STATE_CONNECTING:
                broadcastState = 2;
                break;
            case BluetoothProfile.STATE_DISCONNECTING:
                broadcastState = 3;
                break;
            // Everything else, including STATE_DISCONNECTED and any unknown code, counts as
            // disconnected.
            default:
                // Checked before the flag is cleared, so flushUserList runs only when a live link
                // drops. A second disconnected report finds connected false and skips it.
                if (connected) {
                    flushUserList();
                }
                connected = false;
                broadcastState = 0;
                break;
        }
        // A new broadcaster is built for each event and carries the current address.
        new ScaleBroadcaster(deviceAddress, context).sendMeasureState(broadcastState);
    }

    @Override
    public void onDeviceReady() {
        // Sent before onConnected runs, so the start-of-interaction broadcast is queued before the
        // subclass begins sending commands.
        Intent intent = new Intent("com.qingniu.ble.BROADCAST_ON_START_INTERACTING");
        intent.putExtra("com.qingniu.ble.EXTRA_DEVICE_ADDRESS", deviceAddress);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        onConnected();
    }

    @Override
    public void onError(String message, int errorCode) {
        // Logged first, then broadcast with the same message and code.
        Logger.warn(TAG, "error " + errorCode + ": " + message);
        new ScaleBroadcaster(deviceAddress, context).sendError(message, errorCode);
    }
}
