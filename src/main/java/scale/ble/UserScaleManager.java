/*
 * Static front for ScaleWspBleServiceManager: starting creates its singleton through getInstance,
 * while stopping reads the instance field directly so that a stop never creates one.
 */
package scale.ble;

import android.content.Context;

import app.scale.bean.ScaleDevice;
import app.scale.bean.UserInfo;

/**
 * Starts and stops the connection to a WSP user scale.
 */
public class UserScaleManager {

    public static void startConnect(Context context, ScaleDevice device, UserInfo user) {
        ScaleWspBleServiceManager.getInstance(context).connect(context, device, user);
    }

    /**
     * Does nothing when no connection was started.
     */
    public static void stopConnect(Context context) {
        if (ScaleWspBleServiceManager.instance != null) {
            ScaleWspBleServiceManager.instance.disconnect();
        }
    }
}
