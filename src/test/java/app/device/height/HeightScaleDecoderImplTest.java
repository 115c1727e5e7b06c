/*
 * Drives HeightScaleDecoderImpl with hand-built notification frames and checks what it emits.
 * setUp registers a local receiver that logs either a stored record's measure time or a live
 * weight into events. It then wires a ServiceManager with a ScaleBroadcaster for the same mac and
 * builds the decoder. Tests feed frames through onNotify and idle the main looper so queued local
 * broadcasts reach the receiver before asserting. The last test instead drives a HeightDecoder
 * through a proxy listener.
 */
package app.device.height;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.broadcast.ScaleBroadcaster;
import app.scale.bean.ScaleDevice;
import app.scale.bean.ScaleMeasuredBean;
import app.scale.bean.UserInfo;
import app.service.ServiceManager;

/**
 * The decoder's rules, with ServiceManager as its transport (no connection: commands are dropped).
 */
@RunWith(RobolectricTestRunner.class)
public class HeightScaleDecoderImplTest {
    /**
     * Filled in delivery order, so each assertion also checks the order in which frames were
     * reported.
     */
    final List<Object> events = new ArrayList<>();
    HeightScaleDecoderImpl decoder;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter("com.qingniu.scale.constant.BROADCAST_GET_REAL_TIME_WEIGHT");
        filter.addAction("com.qingniu.scale.constant.BROADCAST_GET_STORE_DATA");
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                ArrayList<ScaleMeasuredBean> list = intent.getParcelableArrayListExtra("com.qingniu.scale.constant.EXTRA_STORE_DATAS");
                // With a store-data list the receiver logs the first record's time in ms;
                // otherwise it logs the weight extra, which defaults to 0.0 when absent.
                events.add(list != null ? (Object) list.get(0).getData().getMeasureTime().getTime()
                        : intent.getDoubleExtra("com.qingniu.scale.constant.EXTRA_WEIGHT", 0));
            }
        }, filter);
        ServiceManager transport = new ServiceManager(context);
        // The broadcaster's mac matches the device below, so the decoder's broadcasts go out
        // through this transport.
        transport.broadcaster = new ScaleBroadcaster("C4:00:00:00:01:60", context);
        ScaleDevice device = new ScaleDevice();
        device.setMac("C4:00:00:00:01:60");
        UserInfo user = new UserInfo();
        user.setBirthday(new Date(0));
        decoder = new HeightScaleDecoderImpl(device, user, transport);
    }

    /** The 0x12 frame: flag byte 10, stored record count byte 13. */
    void info(int flags, int stored) {
        // Byte 0 is the frame type and byte 1 the frame length of 16; the flags go at index 10 and
        // the stored count at index 13.
        decoder.onNotify(null, new byte[]{0x12, 16, 1, 0, 0, 0, 0, 0, 0, 0, (byte) flags, 0, 0, (byte) stored, 0, 0});
    }

    @Test
    public void flagBitZeroPicksWeightInHundredthsElseTenths() {
        // Bytes 3 and 4 give 0x0271 = 625: read in tenths that is 62.5 kg, in hundredths 6.25 kg.
        byte[] live = {0x10, 16, 1, 0x02, 0x71, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        // Each info frame changes the unit for the live frame that follows it, so the same bytes
        // give two weights.
        info(0x00, 0);
        decoder.onNotify(null, live);
        info(0x01, 0);
        decoder.onNotify(null, live);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(62.5, 6.25), events);
    }

    @Test
    public void storedRecordTimeIsLittleEndianSecondsInBytesFourToSeven() {
        // Announces one stored record, so the 0x23 frame below is taken as that record.
        info(0x01, 1);
        // record 1 of 1: 1700000000 s = 0x6553F100, 65.00 kg, 175.5 cm
        decoder.onNotify(null, new byte[]{0x23, 18, 1, 1, 0x00, (byte) 0xF1, 0x53, 0x65, 0x19, 0x64, 1, (byte) 0xF4,
                1, (byte) 0xF4, 0, 0x06, (byte) 0xDB, 1});
        // Store-data broadcasts go through LocalBroadcastManager and reach the receiver only after
        // the looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        // The receiver logs milliseconds, so 1700000000 s must arrive as 1700000000000; reading
        // bytes 4 to 7 big-endian would give another value and fail.
        assertEquals(List.of(1700000000000L), events);
    }

    @Test
    public void impedanceCountsFromTheFirstInProgressFrameOfTheFinalWeight() {
        List<Boolean> measured = new ArrayList<>();
        // This subclass replaces the decoder's transport after construction and logs hasMeasured
        // for each completed measurement.
        decoder.transport = new ServiceManager(RuntimeEnvironment.getApplication()) {
            @Override
            public void onMeasureComplete(ScaleMeasuredBean bean) {
                measured.add(bean.getData().hasMeasured);
            }
        };
        // 65.00 kg, impedance in progress (byte 5 = 0), first seen 5 s ago, then the final frame
        byte[] frame = {0x10, 16, 1, 0x19, 0x64, 0, 1, (byte) 0xF4, 1, (byte) 0xF4, 0, 0, 0, 0, 0, 0};
        // The first in-progress frame for this weight starts the timing that the test checks.
        decoder.onNotify(null, frame);
        // Moving lastWeightTime back 5000 ms stands in for five seconds of waiting without
        // sleeping.
        decoder.lastWeightTime -= 5000;
        // A repeat of the same in-progress frame must not restart the timing.
        decoder.onNotify(null, frame);
        // Setting byte 5 to 1 turns the same frame into the final one.
        frame[5] = 1;
        decoder.onNotify(null, frame);
        // Exactly one completion is expected, and it must report the impedance as measured.
        assertEquals(List.of(true), measured);
    }

    /**
     * HeightDecoder: a 0x10 frame (height in tenths, weight when byte 6 is 1) is reported once and
     * acknowledged every time.
     */
    @Test
    public void heightFrameIsReportedOnceAndAlwaysAcknowledged() {
        List<String> calls = new ArrayList<>();
        // A dynamic proxy implements HeightListener and logs only onHeightData and sendCommand;
        // any other listener call does nothing and returns null.
        HeightListener listener = (HeightListener) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{HeightListener.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onHeightData")) {
                        app.device.bean.HeightRecord record = (app.device.bean.HeightRecord) args[0];
                        calls.add("height " + record.height + " weight " + record.weight);
                    } else if (method.getName().equals("sendCommand")) {
                        // args[1] is the command bytes, and only its first byte is logged.
                        calls.add("ack " + ((byte[]) args[1])[0]);
                    }
                    return null;
                });
        ScaleDevice device = new ScaleDevice();
        device.setMac("C4:00:00:00:01:61");
        HeightDecoder heightDecoder = new HeightDecoder(device, new UserInfo(), listener);
        // Bytes 4 and 5 give 0x06C7 = 1735, or 173.5 cm; byte 6 is 1, so bytes 7 and 8, 0x02BC =
        // 700, give 70.0 kg.
        byte[] frame = {0x10, 12, 1, 2, 0x06, (byte) 0xC7, 1, 0x02, (byte) 0xBC, 0, 0, 0};
        heightDecoder.onNotify(null, frame);
        heightDecoder.onNotify(null, frame);
        // The record appears once even though the frame arrived twice, while the acknowledgement
        // appears for both frames.
        assertEquals(List.of("height 173.5 weight 70.0", "ack 31", "ack 31"), calls);
    }
}
