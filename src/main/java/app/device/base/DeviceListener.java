/*
 * Marker interface that adds nothing to BaseListener; it exists only to type device listeners.
 */
package app.device.base;

import ble.core.gatt.base.BaseListener;

public interface DeviceListener extends BaseListener {
}
