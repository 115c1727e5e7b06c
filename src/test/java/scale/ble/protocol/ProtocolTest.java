/*
 * Checks CommandBuilder's frame layout and two DecoderBase behaviours under Robolectric. A frame
 * is expected to hold the command byte, then the total frame length, then each payload value cut
 * to its low byte, then a checksum. The checksum is the sum of all earlier bytes modulo 256. The
 * decoder gets a send that does nothing and a listener that only records measure-state changes.
 */
package scale.ble.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import app.scale.bean.ScaleMeasuredBean;

@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {

    @Test
    public void framesCarryLengthAndAWrappingChecksum() {
        // 300 keeps its low byte (0x2C); checksum A0+07+02+01+02+2C = 0xD8.
        assertArrayEquals(new byte[]{(byte) 0xA0, 7, 2, 1, 2, 0x2C, (byte) 0xD8},
                CommandBuilder.buildFrame(0xA0, 2, 1, 2, 300));
        // FF+05+10+FF = 531, which wraps to 0x13.
        assertArrayEquals(new byte[]{(byte) 0xFF, 5, 0x10, (byte) 0xFF, 0x13},
                CommandBuilder.buildFrame(0xFF, 0x10, 0xFF));
        // The time frame is command 32, length 8, the 9, then 01 00 00 00 for the time, low byte
        // first, and checksum 32+8+9+1=50.
        assertArrayEquals(new byte[]{32, 8, 9, 1, 0, 0, 0, 50},
                CommandBuilder.buildTimeFrame(9, 946656001000L));
    }

    @Test
    public void weightIsCappedAndRepeatedStatesAreNotReported() {
        final List<Integer> modes = new ArrayList<>();
        DecoderBase decoder = new DecoderBase(null, null, new ResultListener() {
            public void onResultsReady(List<ScaleMeasuredBean> result) {
            }

            public void onMeasureStateChange(int mode) {
                modes.add(mode);
            }

            public void onWeightUpdate(double weight, double weightTemp) {
            }

            public void onMeasureComplete(ScaleMeasuredBean bean) {
            }
        }) {
            public void send(UUID serviceUuid, byte[] data) {
            }
        };
        // 2500/10 gives 250.0, yet 30000/10 is expected as 30.0 rather than 3000.
        assertEquals(30.0, decoder.divideWeight(30000, 10), 1e-9);
        assertEquals(250.0, decoder.divideWeight(2500, 10), 1e-9);
        decoder.setState(1);
        decoder.setState(6);
        decoder.setState(6);
        decoder.setState(9);
        // The repeated 6 is dropped, and the first call with 1 is not reported either.
        assertEquals(List.of(6, 9), modes);
    }
}
