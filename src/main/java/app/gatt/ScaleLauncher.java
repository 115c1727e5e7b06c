package app.gatt;

import android.content.Context;

import app.sdk.ble.conn.base.BaseScaleManager;

public class ScaleLauncher extends BaseScaleManager {
    /**
     * Only releases the ScaleBleServiceManager instance; nothing is started here.
     */
    public static void start(Context ctx) {
        ScaleBleServiceManager.getInstance(ctx).release();
    }
}
