/*
 * Extends the scale event callbacks with title, user-config, flag and toggle changes, and a hook
 * that returns config text built for a device and user.
 */
package app.callback;

import app.scale.receiver.ScaleDevice;
import app.scale.receiver.ScaleUser;

/**
 * 设备配置变更监听器
 */
public interface ConfigListener extends DeviceEventListener {

    void onTitleChanged(ScaleDevice device, String title);

    void onConfigChanged(ScaleDevice device, ScaleUser info);

    void onFlagChanged(ScaleDevice device, boolean flag);

    String buildConfigText(ScaleDevice device, ScaleUser user);

    void onToggleChanged(ScaleDevice device, boolean enabled);
}
