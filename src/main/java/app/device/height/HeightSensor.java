/*
 * Combines ResultListener with measurement callbacks and with methods for sending commands,
 * reading, setting a unit, enabling, and reporting a failed measurement.
 */
package app.device.height;

import scale.ble.protocol.ResultListener;

import java.util.UUID;

public interface HeightSensor extends ResultListener {
    void onFinalWeight(double weight);

    void onRealtimeHeight(double height);

    void sendCommand(UUID serviceId, byte[] data);

    void sendReadCommand(UUID serviceId);

    void setUnit(int unitId);

    void setEnabled(boolean enabled);

    void onHeightMeasureFailed();
}
