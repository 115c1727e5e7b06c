package scale.ble.device.manager;

import java.util.UUID;

/**
 * A session that collects the measurements a scale stored while no phone was connected.
 */
public interface SessionInfo {

    /**
     * Asks the scale, over txChar, for its stored records.
     */
    void requestStoredData(UUID txChar, int storedCount, boolean extended, int deviceType,
            String mac, long lastSyncTime);
}
