/*
 * Offers a static shortcut that ends the broadcast-scale measuring session through its manager.
 */
package ble.broadcast;

import android.content.Context;

/**
 * 蓝牙广播帮助类
 */
public class ScaleBroadcastHelper {

    public static void stopScaleBroadcast(Context context) {
        ScaleBroadcastServiceManager.getInstance(context).stop();
    }
}
