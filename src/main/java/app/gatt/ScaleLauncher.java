/*
 * Offers a static stop that releases the ScaleBleServiceManager returned by getInstance for the
 * given context.
 */
package app.gatt;

import android.content.Context;

import app.sdk.ble.base.manager.BaseServiceManager;

public abstract class ScaleLauncher extends BaseServiceManager {
    public static void stop(Context ctx) {
        ScaleBleServiceManager.getInstance(ctx).release();
    }
}
