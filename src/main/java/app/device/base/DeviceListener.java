package app.device.base;

import app.core.base.BaseListener;

/**
 * Adds no methods; groups device callbacks under the BaseListener type.
 */
public interface DeviceListener extends BaseListener {
}
