/*
 * Process-wide holder of the current DeviceConfig, kept in one instance created eagerly. Readers
 * fetch the config on each call, so a config swapped in with setConfig takes effect for all later
 * reads.
 */
package app.scale.config;

import app.scale.bean.DeviceConfig;

/**
 * Holds the one DeviceConfig the decoders read. getConfig never returns null: a default config
 * is there from the start.
 */
public class ConfigManager {
    private static final ConfigManager INSTANCE = new ConfigManager();

    private DeviceConfig config = new DeviceConfig();

    public static ConfigManager getInstance() {
        return INSTANCE;
    }

    public DeviceConfig getConfig() {
        return config;
    }

    /**
     * Replaces the shared config for every decoder that reads it afterwards.
     */
    public void setConfig(DeviceConfig config) {
        this.config = config;
    }
}
