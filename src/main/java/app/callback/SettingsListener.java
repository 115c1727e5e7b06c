/*
 * Extends the scale event callbacks with a per-user setting change and a hook that returns a
 * resolved setting string.
 */
package app.callback;

import app.scale.receiver.ScaleDevice;
import app.scale.receiver.ScaleUser;

/**
 * 设置变更监听器
 */
public interface SettingsListener extends DeviceEventListener {

    void onSettingChanged(ScaleDevice device, ScaleUser user);

    String resolveSetting(ScaleDevice device, ScaleUser user);
}
