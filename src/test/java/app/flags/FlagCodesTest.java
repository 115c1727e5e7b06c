/*
 * Checks FlagCodes.toIndex, which maps single-bit flags to fixed indexes and a two-bit value to
 * -1, and resolveState, whose answer for mode 8 depends on the boolean argument.
 */
package app.flags;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FlagCodesTest {

    @Test
    public void singleBitFlagsMapToTheirIndex() {
        assertEquals(1, FlagCodes.toIndex(0x1));
        assertEquals(5, FlagCodes.toIndex(0x4));
        assertEquals(3, FlagCodes.toIndex(0x8));
        assertEquals(-1, FlagCodes.toIndex(0x3));
    }

    @Test
    public void onlyModeEightReadsLightweight() {
        assertEquals(2, FlagCodes.resolveState(8));
        assertEquals(0, FlagCodes.resolveState(8, true));
        assertEquals(1, FlagCodes.resolveState(99));
    }
}
