package scale.ble.uuid;

import java.util.UUID;

/**
 * All five use the Bluetooth base UUID and differ only in the 16-bit short value.
 */
public interface ScaleUuids {

    UUID extraUuidA = UUID.fromString("00008018-0000-1000-8000-00805f9b34fb");

    UUID extraUuidB = UUID.fromString("00008020-0000-1000-8000-00805f9b34fb");

    UUID extraUuidC = UUID.fromString("00008021-0000-1000-8000-00805f9b34fb");

    UUID extraUuidD = UUID.fromString("00008022-0000-1000-8000-00805f9b34fb");

    UUID extraUuidE = UUID.fromString("00008023-0000-1000-8000-00805f9b34fb");

}
