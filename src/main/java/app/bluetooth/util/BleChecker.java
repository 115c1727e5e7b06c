/*
 * Static checks that read the system Bluetooth and location services on every call; nothing is
 * cached.
 */
package app.bluetooth.util;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Process;

/**
 * Checks of the phone's Bluetooth and location state before scanning or connecting.
 */
public class BleChecker {

    /**
     * @return the adapter, or null on a phone without Bluetooth
     */
    public static BluetoothAdapter getBluetoothAdapter(Context context) {
        // The adapter comes from the BluetoothManager system service; a missing service also gives
        // null.
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager == null ? null : manager.getAdapter();
    }

    public static boolean isBleSupported(Context context) {
        // Needs both the LE feature and an adapter, so a phone that reports the feature but has no
        // adapter fails.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
                && getBluetoothAdapter(context) != null;
    }

    public static boolean isBluetoothEnabled(Context context) {
        BluetoothAdapter adapter = getBluetoothAdapter(context);
        // Having no adapter counts as off.
        return adapter != null && adapter.isEnabled();
    }

    public static boolean hasLocationPermission(Context context) {
        // Either location grant is enough.
        return isGranted(context, Manifest.permission.ACCESS_FINE_LOCATION)
                || isGranted(context, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    private static boolean isGranted(Context context, String permission) {
        // Checks this app's own process and uid, so the answer does not depend on which context of
        // the app is passed.
        return context.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Whether the location service (not the permission) is on.
     */
    public static boolean isLocationEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return false;
        }
        // From API 28 there is a single location switch. Before that, location counts as on when
        // either the GPS or the network provider is on, so a phone with only passive location
        // reads as off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return manager.isLocationEnabled();
        }
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * From API 31 scanning needs the Bluetooth scan permission instead of location.
     */
    public static boolean isNoLocationRequired(Context context) {
        // Depends only on the API level, not on the context or on which permissions are granted.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    }
}
