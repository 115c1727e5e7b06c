/*
 * Common base of the API-specific scanners. It holds the context, the adapter and a main-thread
 * handler, and forwards start and stop to the subclass hooks.
 */
package app.bluetooth.scan;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import app.bluetooth.util.BleChecker;

/**
 * Base of the three platform scanners; {@link #create(Context)} picks the one for this API level.
 */
public abstract class ScanManager {
    protected final Context context;
    protected final BluetoothAdapter adapter;
    /**
     * Main-thread handler the scanners post their results to.
     */
    protected final Handler handler = new Handler(Looper.getMainLooper());

    public ScanManager(Context context) {
        this.context = context;
        // Null on a phone without Bluetooth, so subclasses must cope with a null adapter.
        this.adapter = BleChecker.getBluetoothAdapter(context);
    }

    public static ScanManager create(Context context) {
        // API 23 and up gets the Marshmallow scanner, 21 and 22 the Lollipop one, and anything
        // older the legacy one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return new MarshmallowScanner(context);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return new LollipopScanner(context);
        }
        return new LegacyScanner(context);
    }

    /**
     * Callers use these public methods; subclasses implement only the two Internal hooks.
     */
    public void startScan(ScanListener listener, boolean retry) {
        startScanInternal(listener, retry);
    }

    public void stopScan(ScanListener listener) {
        stopScanInternal();
    }

    protected abstract void startScanInternal(ScanListener listener, boolean retry);

    protected abstract void stopScanInternal();
}
