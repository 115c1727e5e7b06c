/*
 * Provides one shared DeviceManager, which is created when the nested Holder class is first
 * initialised and is returned by getInstance.
 */
package app.device.base;

public class DeviceManager {

    /**
     * Delegates to Holder, so the instance is built on the first call rather than when
     * DeviceManager itself loads.
     */
    public static DeviceManager getInstance() {
        return Holder.getInstance();
    }

    public static class Holder {
        public static DeviceManager instance = new DeviceManager();
        public static DeviceManager getInstance() {
            return instance;
        }
    }

    public void addListener(DeviceListener scaleListener) {

    }
}
