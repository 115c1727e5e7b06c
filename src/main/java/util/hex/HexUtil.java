/*
 * Converts between byte arrays and uppercase hex strings, two characters per byte.
 */
package util.hex;

public class HexUtil {
    public static String toHex(byte[] ary) {
        if (ary == null) {
            return "";
        }
        StringBuffer stringBuffer = new StringBuffer(ary.length * 2);
        for (byte b : ary) {
            appendHexByte(stringBuffer,b);
        }
        return stringBuffer.toString();
    }
    public static void appendHexByte(StringBuffer stringBuffer, byte b) {
        final char[] HEX_CHARS = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E',
                'F'};
        // Masking with 0xf drops the sign bits that >> copies into negative bytes: byte -1 gives
        // index 15 twice, so "FF".
        stringBuffer.append(HEX_CHARS[(b >> 4) & 0xf]);
        stringBuffer.append(HEX_CHARS[b & 0xf]);
    }
    public static byte[] fromHex(String s) {
        // Length/2 rounds down, so an odd final character is ignored; "FF" parses to 255 and
        // byteValue turns it into -1.
        byte[] ary = new byte[s.length() / 2];
        for (int i = 0; i < ary.length; i++) {
            ary[i] = Integer.valueOf(s.substring(i * 2, i * 2 + 2), 16).byteValue();
        }
        return ary;
    }
}
