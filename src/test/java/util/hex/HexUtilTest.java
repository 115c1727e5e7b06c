/*
 * Checks HexUtil: each byte, 0x80 and 0xFF included, becomes two uppercase hex digits, and they
 * convert back without loss. Null gives an empty string, and an odd trailing digit is dropped.
 */
package util.hex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HexUtilTest {

    @Test
    public void roundTripKeepsEveryByte() {
        byte[] data = {0x00, 0x7F, (byte) 0x80, (byte) 0xFF, 0x1A};
        assertEquals("007F80FF1A", HexUtil.toHex(data));
        assertArrayEquals(data, HexUtil.fromHex(HexUtil.toHex(data)));
    }

    @Test
    public void negativeBytesAndOddLengthsFollowTheRules() {
        assertEquals("", HexUtil.toHex(null));
        assertArrayEquals(new byte[]{(byte) 0xAB}, HexUtil.fromHex("ABC"));
    }
}
