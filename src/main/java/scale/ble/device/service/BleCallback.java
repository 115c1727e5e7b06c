package scale.ble.device.service;

/**
 * A data processor that can hand a network name and password to a Wi-Fi capable scale.
 */
public interface BleCallback {

    /**
     * Starts sending the credentials; false when they are rejected before anything is sent.
     */
    boolean configureWifi(String ssid, String password, int ssidType, int passwordType);
}
