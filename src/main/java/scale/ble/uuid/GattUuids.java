/*
 * Constant Bluetooth identifiers shared by the decoders. Most are 16-bit values on the Bluetooth
 * base UUID, including the standard battery service 180F with its level characteristic 2A19 and
 * the generic access service 1800 with its device name 2A00. The two vendor entries use a
 * different base.
 */
package scale.ble.uuid;

import java.util.UUID;

public interface GattUuids {

    UUID serviceFfe0 = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");

    UUID characteristicFfe1 = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");

    UUID characteristicFfe3 = UUID.fromString("0000ffe3-0000-1000-8000-00805f9b34fb");

    UUID serviceFff0 = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");

    UUID characteristicFff1 = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");

    UUID characteristicFff2 = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");

    UUID serviceBattery = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");

    /**
     * WifiDecoder compares incoming reads against this to drop one-byte battery values.
     */
    UUID characteristicBatteryLevel = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");

    UUID serviceGenericAccess = UUID.fromString("00001800-0000-1000-8000-00805f9b34fb");

    UUID characteristicDeviceName = UUID.fromString("00002a00-0000-1000-8000-00805f9b34fb");

    UUID characteristicFfe4 = UUID.fromString("0000ffe4-0000-1000-8000-00805f9b34fb");

    UUID characteristicFfe2 = UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb");

    UUID characteristicFfe5 = UUID.fromString("0000ffe5-0000-1000-8000-00805f9b34fb");

    UUID vendorUuidA = UUID.fromString("00010203-0405-0607-0809-0a0b0c0d1912");

    UUID vendorUuidB = UUID.fromString("00010203-0405-0607-0809-0a0b0c0d2b12");

    UUID serviceFeb3 = UUID.fromString("0000feb3-0000-1000-8000-00805f9b34fb");

    String[] modelCodes = new String[]{"03CC", "03CD", "03D0", "0400", "0407"};

}
