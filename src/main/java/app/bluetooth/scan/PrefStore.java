/*
 * Starts and stops the shared scan for a caller id through ScanController, and announces each
 * change by local broadcast. Starting announces first and then adds the listener. Stopping removes
 * the listener first and then announces.
 */
package app.bluetooth.scan;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * The entry to the shared scan. Each caller holds the scan under its own id (the "flag"):
 * putting an id joins the scan, starting it for the first id, and announces
 * "action_start_scan"; removing it leaves the scan, stopping it with the last id, and announces
 * "action_stop_scan". Both announcements carry the id as "extra_scan_id".
 */
public class PrefStore {

    /**
     * @param retry the retry flag handed to the scanner
     */
    public static void startScan(Context context, String id, boolean retry) {
        announce(context, "action_start_scan", id);
        // The controller gets the application context, never the caller's own.
        ScanController.getInstance(context.getApplicationContext()).addListener(id, retry);
    }

    public static void stopScan(Context context, String id) {
        ScanController.getInstance(context.getApplicationContext()).removeListener(id);
        announce(context, "action_stop_scan", id);
    }

    private static void announce(Context context, String action, String id) {
        Intent intent = new Intent(action);
        intent.putExtra("extra_scan_id", id);
        // LocalBroadcastManager delivers only to receivers registered in this app's process.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
