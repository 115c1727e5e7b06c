package app.device.height;

import scale.ble.protocol.ResultListener;

import java.util.UUID;

/**
 * HeightDecoder uses sendCommand to write its acknowledgement frame back.
 */
public interface HeightSensor extends ResultListener {
    void setWeight(double weight);

    void setBodyFat(double bodyFat);

    void sendCommand(UUID serviceId, byte[] data);

    void requestData(UUID serviceId);

    void setUnit(int unitId);

    void setEnabled(boolean enabled);

    void start();
}
