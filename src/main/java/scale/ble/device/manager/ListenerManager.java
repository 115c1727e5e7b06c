/*
 * Process-wide holder for one ProfileCallback; setting a new callback replaces the old one, and
 * the eagerly built instance means getInstance never returns null.
 */
package scale.ble.device.manager;

/**
 * Holds the application's {@link ProfileCallback}, which every decoder tells about range
 * settings. Null until one is set.
 */
public class ListenerManager {
    private static final ListenerManager INSTANCE = new ListenerManager();

    private ProfileCallback listener;

    public static ListenerManager getInstance() {
        return INSTANCE;
    }

    public ProfileCallback getListener() {
        return listener;
    }

    public void setListener(ProfileCallback listener) {
        this.listener = listener;
    }
}
