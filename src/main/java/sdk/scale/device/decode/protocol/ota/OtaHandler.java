/*
 * Calls a GATT manager makes on a running upload: status data, data-characteristic notifications,
 * MTU changes, and a request to send the next chunk.
 */
package sdk.scale.device.decode.protocol.ota;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import java.util.UUID;

/**
 * A firmware upload in progress, fed with what the scale sends on the OTA characteristics.
 */
public interface OtaHandler {

    void onData(UUID uuid, byte[] data);

    void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

    void onMtuSizeChanged(int size);

    void sendNext();
}
