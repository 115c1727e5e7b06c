/*
 * Pins ByteUtils' byte layouts. Reads treat bytes as unsigned, with the first byte as the high
 * one, while writes put the low byte first. Splitting cuts fixed-size chunks with a short last
 * one, and MAC text maps to ints and into UUIDs.
 */
package scale.sdk.ble.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.ArrayList;
import java.util.UUID;

public class ByteUtilsTest {

    @Test
    public void readsAreBigEndianAndUnsigned() {
        // 0x01 * 256 + 0xF4 = 500.
        assertEquals(500, ByteUtils.bytesToInt((byte) 0x01, (byte) 0xF4));
        assertEquals(0xFFFF, ByteUtils.toUnsignedShort((byte) 0xFF, (byte) 0xFF));
        assertEquals(200, ByteUtils.toUnsignedInt((byte) 200));
        assertArrayEquals(new int[]{255, 1}, ByteUtils.toIntArray(new byte[]{-1, 1}));
    }

    @Test
    public void writesAreLowByteFirst() {
        // 1700 is 0x06A4, written A4 then 06.
        assertArrayEquals(new byte[]{(byte) 0xA4, 0x06}, ByteUtils.toBytes(1700, 2));
    }

    @Test
    public void splitsIntoChunksWithAShortLastOne() {
        ArrayList<byte[]> chunks = ByteUtils.splitBytes(new byte[20], 16, 16);
        assertEquals(2, chunks.size());
        assertEquals(16, chunks.get(0).length);
        assertEquals(4, chunks.get(1).length);
        assertEquals(0, ByteUtils.splitBytes(new byte[0], 16, 16).size());
    }

    @Test
    public void macAndUuidLayout() {
        assertArrayEquals(new int[]{0xAA, 0xBB, 0xCC, 0xDD, 0xEE, 0x0F},
                ByteUtils.parseMac("AA:BB:CC:DD:EE:0F"));
        // The MAC fills bytes 0 to 5, followed by 00 00, the 12AB text, 01 for index 1 and then
        // zeros; a two-part MAC gives null.
        assertEquals(UUID.fromString("aabbccdd-eeff-0000-12ab-010000000000"),
                ByteUtils.buildUuid("AA:BB:CC:DD:EE:FF", "12AB", 1));
        assertNull(ByteUtils.buildUuid("AA:BB", "12AB", 1));
    }
}
