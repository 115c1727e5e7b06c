/*
 * Converts between bytes and ints, strings, hex text, chunk lists, MAC arrays and a UUID for the
 * scale protocols; every method is static and keeps no state. Unsigned reads mask with 0xFF, so a
 * byte such as 0xF4 counts as 244, not -12.
 */
package scale.sdk.ble.util;

import java.util.ArrayList;
import java.util.UUID;

import util.hex.HexUtil;

/**
 * Byte helpers of the scale protocols. Reads of several bytes are big-endian and unsigned (the
 * first byte is the highest); {@link #toBytes} writes little-endian, low byte first, as the
 * frames that carry a setting expect.
 */
public final class ByteUtils {

    private ByteUtils() {
    }

    /** Big-endian unsigned value of the bytes: (0x01, 0xF4) gives 500. */
    public static int bytesToInt(byte... bytes) {
        int value = 0;
        for (byte b : bytes) {
            // Each byte shifts the earlier ones up by eight bits; with more than four bytes only
            // the last four remain in the int.
            value = (value << 8) | (b & 0xFF);
        }
        return value;
    }

    public static int byteToInt(byte b) {
        return b & 0xFF;
    }

    public static int toUInt8(byte b) {
        return b & 0xFF;
    }

    public static int toUnsignedInt(byte b) {
        return b & 0xFF;
    }

    public static int toUInt16(byte high, byte low) {
        // Same order as bytesToInt: (0x12, 0x34) gives 0x1234 = 4660.
        return ((high & 0xFF) << 8) | (low & 0xFF);
    }

    public static int toUnsignedShort(byte high, byte low) {
        return toUInt16(high, low);
    }

    /** Each byte as an unsigned int. */
    public static int[] toIntArray(byte[] bytes) {
        int[] values = new int[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            values[i] = bytes[i] & 0xFF;
        }
        return values;
    }

    /** The low {@code length} bytes of the value, low byte first: (1700, 2) gives A4 06. */
    public static byte[] toBytes(int value, int length) {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            // The cast keeps the low eight bits of each shift, so bits above the requested length
            // are dropped.
            bytes[i] = (byte) (value >> (8 * i));
        }
        return bytes;
    }

    public static byte[] stringToBytes(String text) {
        // String.getBytes() without an argument uses the platform's default charset; null gives an
        // empty array instead of failing.
        return text == null ? new byte[0] : text.getBytes();
    }

    public static String bytesToString(byte[] bytes) {
        // trim removes leading and trailing characters up to the space character, so zero bytes
        // that pad the end of a field vanish too.
        return bytes == null ? null : new String(bytes).trim();
    }

    public static String toHexString(byte[] bytes) {
        return HexUtil.toHex(bytes);
    }

    /**
     * Splits the data into chunks: the first holds up to {@code firstSize} bytes, every later one
     * up to {@code size}. Empty data gives an empty list.
     */
    public static ArrayList<byte[]> splitBytes(byte[] data, int firstSize, int size) {
        ArrayList<byte[]> chunks = new ArrayList<>();
        int offset = 0;
        int chunk = firstSize;
        while (offset < data.length) {
            int length = Math.min(chunk, data.length - offset);
            byte[] part = new byte[length];
            System.arraycopy(data, offset, part, 0, length);
            chunks.add(part);
            offset += length;
            // firstSize applies only to the first pass: 45 bytes split with (16, 20) give chunks
            // of 16, 20 and 9.
            chunk = size;
        }
        return chunks;
    }

    /** "AA:BB:CC:DD:EE:FF" as its six unsigned bytes. */
    public static int[] parseMac(String mac) {
        // One entry per colon-separated part, each read as hex; a part that is not hex throws
        // NumberFormatException.
        String[] parts = mac.split(":");
        int[] bytes = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            bytes[i] = Integer.parseInt(parts[i], 16);
        }
        return bytes;
    }

    /**
     * The service UUID advertised to a broadcast scale: the six MAC bytes, the model id as hex
     * (up to eight digits, zero-padded on the left) and the unit byte, in the UUID's 32 hex digits
     * as MAC (12) + model (8) + unit (2) + zeros (10). A MAC or model that is not hex gives null.
     */
    public static UUID buildUuid(String mac, String model, int unit) {
        try {
            String macHex = mac.replace(":", "");
            // Rejecting these before the string is built means the hex string always has 12 + 8 +
            // 2 + 10 = 32 digits, so both substrings below exist.
            if (macHex.length() != 12 || model == null || model.length() > 8) {
                return null;
            }
            // Model 1A2B is padded to 00001A2B, and unit 1 is masked to one byte and written as
            // 01.
            String hex = macHex + String.format("%8s", model).replace(' ', '0')
                    + String.format("%02X", unit & 0xFF) + "0000000000";
            // The first sixteen digits form the high half of the UUID and the rest the low half;
            // parseUnsignedLong accepts values above Long.MAX_VALUE.
            long most = Long.parseUnsignedLong(hex.substring(0, 16), 16);
            long least = Long.parseUnsignedLong(hex.substring(16, 32), 16);
            return new UUID(most, least);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
