/*
 * Exposes one shared, publicly replaceable PrivacyConfig through a singleton instance.
 */
package privacy.guard;

import java.util.concurrent.atomic.AtomicBoolean;

public final class PrivacyGuard {
    public static final PrivacyGuard INSTANCE = new PrivacyGuard();
    private static final AtomicBoolean initialized = new AtomicBoolean(false);
    private static final AtomicBoolean isInitializing = new AtomicBoolean(false);
    public static PrivacyConfig config = new PrivacyConfig();
    public final PrivacyConfig getConfig() {
        return config;
    }
    /**
     * A null config counts as enabled, so logging goes on after config is set to null.
     */
    public final boolean isEnabled() {
        PrivacyConfig cfg = config;
        return cfg != null ? cfg.isEnabled() : true;
    }
}
