/*
 * Static predicates over a scan result. isLegacy accepts results that have no parsable scale data
 * but still advertise FFE0 or FFF0. isBroadcastConnected defers to ScaleParser, and isAllowed
 * checks the MAC format with the platform address check.
 */
package app.scale.sdk.util;

import android.bluetooth.BluetoothAdapter;
import android.os.ParcelUuid;

import app.bluetooth.scan.MeasureMode;
import app.core.protocol.parser.ScaleParser;
import scale.ble.uuid.GattUuids;

/**
 * Which scan results the discovery reports besides known scales.
 */
public class DeviceFilters {
    private static final ParcelUuid FFE0 = new ParcelUuid(GattUuids.serviceFfe0);
    private static final ParcelUuid FFF0 = new ParcelUuid(GattUuids.serviceFff0);

    /**
     * Older scales and height scales send no scale data but advertise the FFE0 or FFF0 service.
     */
    public static boolean isLegacy(MeasureMode result) {
        // Both parts must hold, so a result with scale data is never legacy, whatever services it
        // lists.
        return ScaleParser.getData(result.getScanRecord()) == null
                && (result.getScanRecord().getServiceUuids().contains(FFE0)
                || result.getScanRecord().getServiceUuids().contains(FFF0));
    }

    /**
     * @return true for a one-to-one broadcast scale, which connects to one phone at a time
     */
    public static boolean isBroadcastConnected(MeasureMode result) {
        return ScaleParser.isOneToOne(result);
    }

    /**
     * @return true when the result has a valid MAC, the key devices are listed under
     */
    public static boolean isAllowed(MeasureMode result) {
        // checkBluetoothAddress accepts only the upper-case colon form, such as AA:BB:CC:DD:EE:FF,
        // so a lower-case address fails.
        return BluetoothAdapter.checkBluetoothAddress(result.getMac());
    }
}
