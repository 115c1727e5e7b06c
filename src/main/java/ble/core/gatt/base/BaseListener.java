package ble.core.gatt.base;

/**
 * What a BaseGattManager reports about its connection. The managers that own a GATT manager
 * implement it (through their own listener interfaces, which extend this one); other listeners
 * grouped under this type need not handle it.
 */
public interface BaseListener {

    /**
     * @param state one of BluetoothProfile.STATE_CONNECTING, STATE_CONNECTED,
     *              STATE_DISCONNECTING, STATE_DISCONNECTED
     */
    default void onConnectionStateChanged(int state) {
    }

    /**
     * Services were found and the handler's operation queue has run: the device can be used.
     */
    default void onDeviceReady() {
    }

    /**
     * @param errorCode the GATT status, or BluetoothGatt.GATT_FAILURE when the device lacks the
     *                  services the handler needs
     */
    default void onError(String message, int errorCode) {
    }
}
