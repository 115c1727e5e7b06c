package scale.ble.uuid;

import java.util.UUID;

/**
 * The OTA service and its four characteristics. All five use the Bluetooth base UUID and differ
 * only in the 16-bit short value.
 */
public interface ScaleUuids {

    UUID otaServiceUuid = UUID.fromString("00008018-0000-1000-8000-00805f9b34fb");

    UUID otaCommandUuid = UUID.fromString("00008020-0000-1000-8000-00805f9b34fb");

    UUID otaDataUuid = UUID.fromString("00008021-0000-1000-8000-00805f9b34fb");

    UUID otaStatusUuid = UUID.fromString("00008022-0000-1000-8000-00805f9b34fb");

    UUID otaExtraUuid = UUID.fromString("00008023-0000-1000-8000-00805f9b34fb");

}
