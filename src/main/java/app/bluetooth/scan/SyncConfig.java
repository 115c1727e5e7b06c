/*
 * Immutable timing settings, made through SyncConfig.Builder and published via SyncManager; all
 * times are in milliseconds. The private constructor copies every builder field, so changing a
 * builder later does not affect a config already built from it.
 */
package app.bluetooth.scan;

/**
 * Scan timing: the timeout without any result, the period after which a running scan is stopped
 * and, after the retry delay, started again; plus the sync settings saved with it.
 */
public class SyncConfig {
    /**
     * Milliseconds without any result before the scan counts as timed out.
     */
    private final long timeoutMillis;
    private final long restartMillis;
    private final long retryMillis;
    private final long lastSyncTime;
    private final boolean notifyEnabled;
    private final String deviceName;

    private SyncConfig(Builder builder) {
        timeoutMillis = builder.timeoutMillis;
        restartMillis = builder.restartMillis;
        retryMillis = builder.retryMillis;
        lastSyncTime = builder.lastSyncTime;
        notifyEnabled = builder.notifyEnabled;
        deviceName = builder.deviceName;
    }

    /**
     * A builder holding the defaults: 30 s timeout, restart every 25 minutes (before the
     * platform throttles a scan running for 30), 1 s pause before the restart.
     */
    public static Builder defaults() {
        return new Builder();
    }

    public long getTimeoutMillis() {
        return timeoutMillis;
    }

    public long getRestartMillis() {
        return restartMillis;
    }

    public long getRetryMillis() {
        return retryMillis;
    }

    public static class Builder {
        private long timeoutMillis = 30_000;
        /**
         * 25 * 60_000 is 1,500,000 ms.
         */
        private long restartMillis = 25 * 60_000;
        private long retryMillis = 1_000;
        private long lastSyncTime;
        private boolean notifyEnabled;
        private String deviceName;

        /**
         * Each setter returns the builder, so calls chain, as in
         * SyncConfig.defaults().setTimeoutMillis(10_000).build().
         */
        public Builder setTimeoutMillis(long timeoutMillis) {
            this.timeoutMillis = timeoutMillis;
            return this;
        }

        public Builder setLastSyncTime(long lastSyncTime) {
            this.lastSyncTime = lastSyncTime;
            return this;
        }

        public Builder setNotifyEnabled(boolean notifyEnabled) {
            this.notifyEnabled = notifyEnabled;
            return this;
        }

        public Builder setDeviceName(String deviceName) {
            this.deviceName = deviceName;
            return this;
        }

        public SyncConfig build() {
            return new SyncConfig(this);
        }
    }
}
