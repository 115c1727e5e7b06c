/*
 * Builds scale advertisement bytes and injects them into the running BLE scans of Robolectric
 * tests. record lays out the bytes, and weight builds the payload that record appends.
 * resetScanner clears the ScanController static field before each test. advertise wraps the bytes
 * in a ScanResult, hands it to every registered callback and then drains the main looper so posted
 * work runs.
 */
package app.bluetooth.scan;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Looper;

import java.io.ByteArrayOutputStream;

/**
 * Plays a scale's advertisement in tests, in the layout of ScaleParser and ScaleData.
 */
public final class ScaleAdvertising {

    /**
     * The advertisement: the local name, then the scale data (code, model id, flags, then the
     * code 131 bytes or the weight payload).
     */
    public static byte[] record(String name, int code, int model, int flags, int... rest) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The length byte counts the type byte plus the name, so "QN" gives 3; name must be ASCII
        // so that its char count equals its byte count.
        out.write(name.length() + 1);
        // 0x09 is the BLE complete-local-name AD type that ScanRecord.parseFromBytes reads.
        out.write(0x09);
        out.write(name.getBytes(), 0, name.length());
        // The length covers the type byte, two company bytes, four header bytes and rest: a
        // seven-int weight payload gives 14.
        out.write(rest.length + 7);
        // 0xFF is the manufacturer-specific AD type; the two 0xFF bytes after it become the
        // company id key in ScanRecord.
        out.write(0xFF);
        out.write(0xFF);
        out.write(0xFF);
        // write(int) keeps only the low 8 bits, so model 0x1234 writes 0x12 then 0x34, high byte
        // first.
        for (int b : new int[]{code, model >> 8, model, flags}) {
            out.write(b);
        }
        for (int b : rest) {
            out.write(b);
        }
        return out.toByteArray();
    }

    /**
     * The weight payload: weight in kg, value (unit or age), status bits, resistance, measure code.
     */
    public static int[] weight(double kg, int value, int status, int resistance, int measureCode) {
        // Weight travels as hundredths of a kg in two big-endian bytes: 62.5 kg gives 6250 =
        // 0x186A, written as 0x18, 0x6A; it fits two bytes up to 655.35 kg.
        int w = (int) Math.round(kg * 100);
        return new int[]{w >> 8, w & 0xFF, value, status, resistance >> 8, resistance & 0xFF, measureCode};
    }

    /** Forgets the shared scan controller, and switches Bluetooth on, before each scan test. */
    public static void resetScanner() throws Exception {
        // setAccessible lets the static field be written even when it is not public.
        java.lang.reflect.Field instance = ScanController.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /**
     * Delivers the record from mac, whose system name becomes name, to every running scan, as the
     * platform does for a scan without filters (the shadow's addScanResult only serves scans
     * started later, and none with an empty filter list), then runs the main looper.
     */
    public static void advertise(String mac, String name, byte[] record) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        // Fixed RSSI of -60 and timestamp 0.
        ScanResult result = new ScanResult(device, android.bluetooth.le.ScanRecord.parseFromBytes(record), -60, 0);
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        // Runs whatever the callbacks posted to the main thread, so its results are visible when
        // advertise returns.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
