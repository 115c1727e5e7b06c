/*
 * Holds the Bluetooth GATT UUIDs, all in the standard 16-bit base-UUID form, for one service with
 * write and notify characteristics, plus three further UUIDs; interface fields are implicitly
 * public static final.
 */
package app.device.gatt;

import java.util.UUID;

public interface GattUuids {
    UUID serviceUuid = UUID.fromString("0000abf0-0000-1000-8000-00805f9b34fb");
    UUID writeUuid = UUID.fromString("0000abf1-0000-1000-8000-00805f9b34fb");
    UUID notifyUuid = UUID.fromString("0000abf2-0000-1000-8000-00805f9b34fb");

    /**
     * These three lie outside the abf0–abf2 group, and nothing shown ties them to serviceUuid.
     */
    UUID measureUuid = UUID.fromString("000078B2-0000-1000-8000-00805f9b34fb");
    UUID statusUuid = UUID.fromString("00008A82-0000-1000-8000-00805f9b34fb");
    UUID configUuid = UUID.fromString("00008A83-0000-1000-8000-00805f9b34fb");
}
