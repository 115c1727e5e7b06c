/*
 * Reads a scale's scan record field by field, by byte position. getData finds the manufacturer
 * data for company id 0xFFFF and requires at least 4 bytes. get and flag read one byte or one bit
 * of that data, and each public getter names one position. Absent data gives neutral answers
 * instead of errors: 0, "0000", false or null.
 */
package app.core.protocol.parser;

import app.bluetooth.scan.MeasureMode;
import app.bluetooth.scan.ScanRecord;
import app.scale.bean.OtaInfo;

/**
 * Reads a scale's advertisement. The layout is defined here and nowhere else (the weight payload
 * that broadcast scales append is defined in {@link app.core.protocol.bean.ScaleData}).
 * <p>
 * The scale data is the manufacturer specific data (AD type 0xFF) with company id 0xFFFF
 * (little-endian, FF FF), at least 4 bytes after the company id:
 * <pre>
 * byte 0     protocol code: 101, 120, 121, 123, 124 (broadcast scales), 127 to 131 (connected)
 * bytes 1-2  model id, big-endian, written as 4 hex digits ("0334")
 * byte 3     flags: bit 0 unit change, bit 1 BMI, bit 2 heart rate, bit 3 body fat, bit 4 water,
 *            bit 5 extend (eight electrodes), bit 6 one-to-one broadcast scale, bit 7 that scale
 *            is already paired
 * code 131:
 * byte 4     user count (high nibble, 0 means 8) and current user id (low nibble)
 * bytes 5-7  OTA info: hardware model, firmware version, scale version (all 0: none)
 * byte 8     photo info: number of user photos the scale shows (0 or absent: none)
 * byte 9     WSP capability bits (0 or absent: none), see {@link app.scale.bean.ScaleDevice}
 * codes 101, 120, 121, 123, 124:
 * bytes 4-10 the weight payload
 * </pre>
 * Example, a code 131 scale of model 0334 with BMI and 4 users, the current one user 2:
 * {@code 0B FF FF FF 83 03 34 02 42 00 00 00}.
 */
public class ScaleParser {
    public static final int COMPANY_ID = 0xFFFF;

    /**
     * @return the scale data after the company id, or null when the record has none
     */
    public static byte[] getData(ScanRecord record) {
        byte[] data = record == null ? null : record.getManufacturerData(COMPANY_ID);
        // Data shorter than 4 bytes counts as absent, so flag can always read byte 3.
        return data == null || data.length < 4 ? null : data;
    }

    private static int get(MeasureMode device, int index) {
        byte[] data = getData(device.getScanRecord());
        // An index past the end reads as 0, so missing trailing bytes are treated as "none".
        return data == null || data.length <= index ? 0 : data[index] & 0xFF;
    }

    private static boolean flag(ScanRecord record, int bit) {
        byte[] data = getData(record);
        // Tests bit n of the flags byte. In the example the flags byte is 02, which sets only bit
        // 1, so only isBmiSupported is true.
        return data != null && (data[3] & (1 << bit)) != 0;
    }

    /**
     * @return the protocol code, 0 without scale data
     */
    public static int getCommandCode(MeasureMode device) {
        return get(device, 0);
    }

    /**
     * @return the model id as 4 hex digits, "0000" without scale data
     */
    public static String getModelName(MeasureMode device) {
        // Example: bytes 03 34 give "0334".
        return String.format("%02X%02X", get(device, 1), get(device, 2));
    }

    public static boolean checkUnitChange(ScanRecord record) {
        return flag(record, 0);
    }

    public static boolean isBmiSupported(MeasureMode device) {
        return flag(device.getScanRecord(), 1);
    }

    public static boolean isHeartRateSupported(MeasureMode device) {
        return flag(device.getScanRecord(), 2);
    }

    public static boolean isBodyFatSupported(MeasureMode device) {
        return flag(device.getScanRecord(), 3);
    }

    public static boolean isWaterSupported(MeasureMode device) {
        return flag(device.getScanRecord(), 4);
    }

    public static boolean isExtendFlagSupported(MeasureMode device) {
        return flag(device.getScanRecord(), 5);
    }

    public static boolean isOneToOne(MeasureMode device) {
        return flag(device.getScanRecord(), 6);
    }

    public static boolean isPaired(MeasureMode device) {
        return flag(device.getScanRecord(), 7);
    }

    public static int getUserCount(MeasureMode device) {
        // Returns the raw high nibble: byte 0x42 gives 4 users, and a nibble of 0 comes back as 0.
        return get(device, 4) >> 4;
    }

    public static int getUserId(MeasureMode device) {
        // The low nibble: 0x42 gives user id 2.
        return get(device, 4) & 0x0F;
    }

    /**
     * @return null when the scale sends no OTA info
     */
    public static OtaInfo getOtaInfo(MeasureMode device) {
        // Three zero bytes, or data too short to hold them, mean there is no OTA info.
        if (get(device, 5) == 0 && get(device, 6) == 0 && get(device, 7) == 0) {
            return null;
        }
        OtaInfo info = new OtaInfo();
        info.setHardwareModel(get(device, 5));
        info.setFirmwareVersion(get(device, 6));
        info.setScaleVersion(get(device, 7));
        // The MAC comes from the device, not from the record.
        info.setMac(device.getMac());
        return info;
    }

    public static int getWspSetting(MeasureMode device) {
        // Byte 9, or 0 when the scale sends none.
        return get(device, 9);
    }

    /**
     * @return the number of user photos the scale shows, null when it shows none
     */
    public static Integer getPhotoInfo(MeasureMode device) {
        // In the example the data is 8 bytes long, so byte 8 is missing, reads as 0 and gives
        // null.
        int photos = get(device, 8);
        return photos == 0 ? null : photos;
    }
}
