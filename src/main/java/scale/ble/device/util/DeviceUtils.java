/*
 * Decides from a scan result whether a device is a scale the SDK handles, by looking up the
 * protocol code ScaleParser reads from it. It also tells whether a one-to-one broadcast scale is
 * already paired.
 */
package scale.ble.device.util;

import app.bluetooth.scan.MeasureMode;
import app.core.protocol.parser.ScaleParser;

/**
 * Tells scan results of scales this SDK handles apart from other devices.
 */
public class DeviceUtils {
    /**
     * Accepted protocol codes, searched one by one; a code missing here makes isKnownScale false.
     */
    private static final int[] KNOWN_CODES = {101, 120, 121, 123, 124, 127, 128, 129, 130, 131};

    /**
     * @return true when the result carries scale data with a protocol code this SDK handles
     */
    public static boolean isKnownScale(MeasureMode result) {
        int code = ScaleParser.getCommandCode(result);
        for (int known : KNOWN_CODES) {
            if (known == code) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return true for a one-to-one broadcast scale that is already paired with a phone
     */
    public static boolean isBroadcastPaired(MeasureMode result) {
        // Both checks must hold, so an unpaired one-to-one scale gives false, and so does a paired
        // scale of another kind.
        return ScaleParser.isOneToOne(result) && ScaleParser.isPaired(result);
    }
}
