/*
 * Single-method callback that decoders call with the scale's RangeConfig.
 */
package scale.ble.device.manager;

import app.scale.bean.RangeConfig;

/**
 * Told by the decoders when a scale reports its range settings.
 */
public interface ProfileCallback {

    void onRangeConfig(RangeConfig config);
}
