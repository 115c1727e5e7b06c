/*
 * Process-wide holder of the current SyncConfig. setConfig replaces it, and getConfig returns
 * whatever was set last.
 */
package app.bluetooth.scan;

/**
 * Holds the {@link SyncConfig} that {@link ScanController} reads when a scan starts.
 */
public class SyncManager {
    private static final SyncManager INSTANCE = new SyncManager();
    /**
     * Volatile, so a config set on one thread is seen by a scan started on another.
     */
    private volatile SyncConfig config;

    public static SyncManager getInstance() {
        return INSTANCE;
    }

    /**
     * @return the config set last, or null before any was set
     */
    public SyncConfig getConfig() {
        return config;
    }

    public void setConfig(SyncConfig config) {
        this.config = config;
    }
}
