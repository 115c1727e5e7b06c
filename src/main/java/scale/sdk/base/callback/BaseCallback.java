/*
 * A single callback that hands each characteristic value to its listener, keyed by the
 * characteristic's UUID.
 */
package scale.sdk.base.callback;

import java.util.UUID;

/**
 * Receives the values the GATT layer reads or is notified of, with the UUID of their
 * characteristic.
 */
public interface BaseCallback {

    void onCharacteristicRead(UUID characteristic, byte[] data);

}
