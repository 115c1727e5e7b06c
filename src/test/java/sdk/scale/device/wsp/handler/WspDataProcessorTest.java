/*
 * Feeds raw Weight (2A9D) and Body Composition (2A9C) Measurement values into WspDataProcessor. It
 * checks which WspCallback methods are called, with what arguments, and what is kept as pending
 * records. The callback is a dynamic proxy that logs each method name and argument array at the
 * same index, and arg() reads the arguments of the newest call with a given name. Multi-byte
 * fields are written low byte first, as these GATT characteristics lay them out.
 */
package sdk.scale.device.wsp.handler;

import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothGattCharacteristic;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import app.scale.bean.ScaleDevice;
import app.scale.bean.ScaleMeasuredBean;
import app.scale.bean.UserInfo;

/**
 * The processor's decoding of the standard Weight and Body Composition Measurement flags.
 */
@RunWith(RobolectricTestRunner.class)
public class WspDataProcessorTest {

    /**
     * These are parallel logs: entry i of calls and entry i of args belong to the same callback,
     * so both must be cleared together.
     */
    final List<String> calls = new ArrayList<>();
    final List<Object[]> args = new ArrayList<>();
    WspDataProcessor processor;

    @Before
    public void setUp() {
        // Returning null suits void callbacks; a callback with a primitive return type would make
        // the proxy throw NullPointerException.
        WspCallback callback = (WspCallback) Proxy.newProxyInstance(WspCallback.class.getClassLoader(),
                new Class[]{WspCallback.class}, (proxy, method, a) -> {
                    calls.add(method.getName());
                    args.add(a);
                    return null;
                });
        UserInfo user = new UserInfo();
        user.setUserIndex(3);
        user.setHeight(175);
        user.setBirthday(new Date(0));
        processor = new WspDataProcessor(new ScaleDevice(), user, callback);
    }

    /**
     * Takes ints so that bytes like 0xB0 need no casts; the cast keeps the low 8 bits.
     */
    void receive(String uuid, int... bytes) {
        byte[] value = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            value[i] = (byte) bytes[i];
        }
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(uuid), 0, 0);
        characteristic.setValue(value);
        processor.processCharacteristic(characteristic, -1);
    }

    Object arg(String call, int index) {
        // If the call never happened, lastIndexOf gives -1 and get throws
        // IndexOutOfBoundsException.
        return args.get(calls.lastIndexOf(call))[index];
    }

    @Test
    public void weightUnitsAndTimeStamp() {
        // SI: 14000 x 0.005 kg.
        receive("00002a9d-0000-1000-8000-00805f9b34fb", 0x00, 0xB0, 0x36);
        assertEquals(70.0, (double) arg("onWeightReported", 0), 0.001);
        // Imperial: 15432 x 0.01 lb.
        receive("00002a9d-0000-1000-8000-00805f9b34fb", 0x01, 0x48, 0x3C);
        // 0x3C48 = 15432, that is 154.32 lb, or about 69.998 kg, so the weight is reported in
        // kilograms.
        assertEquals(69.998, (double) arg("onWeightReported", 0), 0.001);

        // A time stamp from a year ago marks a stored weighing: its weight and the body composition
        // (time stamp, 500.0 ohm) that follows make one kept record, and neither is reported.
        int year = Calendar.getInstance().get(Calendar.YEAR) - 1;
        // Flag 0x02 adds the time stamp: the year low byte first, then month 5, day 17 and
        // 08:30:00.
        receive("00002a9d-0000-1000-8000-00805f9b34fb", 0x02, 0xB0, 0x36, year & 0xFF, year >> 8, 5, 17, 8, 30, 0);
        // Flags 0x0202 set bit 1 (time stamp) and bit 9 (impedance); 0x00DC is 22.0 % fat, and
        // 0x1388 = 5000 in 0.1 ohm steps.
        receive("00002a9c-0000-1000-8000-00805f9b34fb", 0x02, 0x02, 0xDC, 0x00, year & 0xFF, year >> 8, 5, 17, 8, 30, 0,
                0x88, 0x13);
        // The count still holds only the two live weight reports from above.
        assertEquals(2, calls.size());
        assertEquals(1, processor.getPendingMeasures().size());
        ScaleMeasuredBean stored = processor.getPendingMeasures().get(0);
        assertEquals(70.0, stored.getData().getWeight(), 0.001);
        assertEquals(500, stored.getData().getResistance50());
        Calendar time = Calendar.getInstance();
        time.setTime(stored.getData().getMeasureTime());
        // Calendar months start at 0, so month 5 reads back as 4.
        assertEquals(List.of(year, 4, 17, 8, 30), List.of(time.get(Calendar.YEAR), time.get(Calendar.MONTH),
                time.get(Calendar.DAY_OF_MONTH), time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE)));
    }

    @Test
    public void bodyCompositionWithAndWithoutImpedance() {
        // Body fat 22.0 %, weight field (bit 10) 70 kg, no impedance.
        receive("00002a9c-0000-1000-8000-00805f9b34fb", 0x00, 0x04, 0xDC, 0x00, 0xB0, 0x36);
        ScaleMeasuredBean bean = (ScaleMeasuredBean) arg("onMeasureComplete", 0);
        assertEquals(70.0, bean.getData().getWeight(), 0.001);
        assertEquals(0, bean.getData().getResistance50());
        // Without impedance, no measure state is reported.
        assertEquals(-1, calls.indexOf("onMeasureState"));

        // User ID 5 (another user), muscle percentage (bit 4) skipped, impedance 500.0 ohm.
        calls.clear();
        args.clear();
        // Flags 0x0214 set bits 2, 4 and 9; bytes 0x10 0x01 are the muscle field that is passed
        // over, and 0x1388 is the impedance.
        receive("00002a9c-0000-1000-8000-00805f9b34fb", 0x14, 0x02, 0xDC, 0x00, 0x05, 0x10, 0x01, 0x88, 0x13);
        bean = (ScaleMeasuredBean) arg("onMeasureComplete", 0);
        assertEquals(500, bean.getData().getResistance50());
        assertEquals(true, arg("onMeasureComplete", 1));
        assertEquals(7, arg("onMeasureState", 0));
        assertEquals(500.0, (double) arg("onBodyCompositionResult", 2), 0.001);
    }
}
