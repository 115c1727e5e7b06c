/*
 * Keeps the fixed strings that BleEvent puts under its "type" key, so the Dart listener can tell
 * events apart. Each value equals its constant's name, and changing a value changes what the Dart
 * side receives.
 */
package flutter.qn.ble.event;

/**
 * The event names sent on the flutter_qn_ble_event channel, under the "type" key.
 */
public final class BleEventType {
    public static final String SCAN_STARTED = "SCAN_STARTED";
    public static final String SCAN_STOPPED = "SCAN_STOPPED";
    public static final String DEVICE_DISCOVERED = "DEVICE_DISCOVERED";
    public static final String SCAN_FAILED = "SCAN_FAILED";
    public static final String CONNECTING = "CONNECTING";
    public static final String CONNECTED = "CONNECTED";
    public static final String START_INTERACTING = "START_INTERACTING";
    public static final String DISCONNECTING = "DISCONNECTING";
    public static final String DISCONNECTED = "DISCONNECTED";
    public static final String UNSTEADY_WEIGHT = "UNSTEADY_WEIGHT";
    public static final String SCALE_DATA = "SCALE_DATA";
    public static final String ELECTRIC = "ELECTRIC";
    public static final String SCALE_STATE_CHANGED = "SCALE_STATE_CHANGED";
    public static final String SCALE_EVENT_CHANGED = "SCALE_EVENT_CHANGED";
    public static final String SN_READ = "SN_READ";

    /**
     * Private, so the class is only a holder for constants and cannot be instantiated.
     */
    private BleEventType() {
    }
}
