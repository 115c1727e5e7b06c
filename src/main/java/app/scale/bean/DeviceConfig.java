/*
 * Mutable settings bean that ConfigManager shares with the decoders. unit starts as kg and
 * activity as 16.
 */
package app.scale.bean;

import app.config.ComputeUtil;

/**
 * Settings the decoders send to a connected scale, shared through ConfigManager: the weight unit
 * the scale shows as a flag (1 kg, 2 lb, 4 jin, 8 st, 16 st:lb; a scale lacking a unit falls back
 * to kg or lb), the activity value sent beside it, and the device name.
 */
public class DeviceConfig {
    public int unit = ComputeUtil.UNIT_KG;
    /**
     * Has no setter, so it stays 16 unless the public field is written directly.
     */
    public int activity = 16;
    /**
     * Null until setDeviceName is called.
     */
    public String deviceName;

    public int getUnit() {
        return unit;
    }

    public void setUnit(int unit) {
        this.unit = unit;
    }

    public int getActivity() {
        return activity;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }
}
