/*
 * Scan and sync settings. When saveConfig runs, this object becomes the current SdkConfig entry.
 * Its values are also copied into a SyncConfig for SyncManager and into the device name of
 * ConfigManager's config.
 */
package app.scale.receiver;

import common.log.Logger;
import app.bluetooth.scan.SyncConfig;
import app.bluetooth.scan.SyncManager;
import app.scale.config.ConfigManager;
import app.callback.ErrorCallback;
import app.constant.ResultCode;
import app.config.SdkConfig;

/**
 * 扫描同步参数配置
 */
public class DeviceConfig {

    public int sampleRate;
    public int retryCount;
    public boolean debugEnabled;
    public boolean notifyEnabled;
    public boolean keepAlive;
    public boolean autoReconnect;
    public String deviceName;
    public long lastSyncTime = 0;
    /**
     * Defaults to 30 000 ms; saveConfig raises any positive value below 3000 to 3000 before
     * passing it on.
     */
    public long timeoutMillis = 30_000;

    public int getSampleRate() {
        return sampleRate;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public boolean isDebugEnabled() {
        return debugEnabled;
    }

    public boolean isNotifyEnabled() {
        return notifyEnabled;
    }

    public boolean isKeepAlive() {
        return keepAlive;
    }

    public boolean isAutoReconnect() {
        return autoReconnect;
    }

    public void saveConfig(ErrorCallback callback) {
        // Without a callback nothing is stored or pushed; the call only logs and returns.
        if (callback == null) {
            Logger.debug("QNConfig", "save--callback为null");
            return;
        }
        SdkConfig.getInstance().setConfig(this);
        long timeout = this.timeoutMillis;
        // Positive timeouts below 3000 ms are raised to 3000, so 1500 becomes 3000; zero and
        // negative values pass through unchanged, and the field itself is not modified.
        if (timeout > 0 && timeout < 3000) timeout = 3000;
        SyncConfig.Builder builder = SyncConfig.defaults();
        builder.setLastSyncTime(lastSyncTime);
        builder.setTimeoutMillis(timeout);
        builder.setNotifyEnabled(notifyEnabled);
        builder.setDeviceName(deviceName);
        SyncConfig syncConfig = builder.build();
        SyncManager.getInstance().setConfig(syncConfig);
        app.scale.bean.DeviceConfig config = ConfigManager.getInstance().getConfig();
        config.setDeviceName(deviceName);
        ConfigManager.getInstance().setConfig(config);
        ResultCode result = ResultCode.OK;
        // Reports the OK code and its message through the callback after all three stores are
        // updated.
        callback.onFailure(result.getCode(), result.getMsg());
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }
}
