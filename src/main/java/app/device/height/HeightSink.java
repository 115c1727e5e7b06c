package app.device.height;

import app.device.base.DeviceListener;

import java.util.UUID;

/**
 * A height-scale decoder as a DeviceListener: the connection hands it each frame the scale sends.
 */
public interface HeightSink extends DeviceListener {

    void onNotify(UUID serviceId, byte[] data);
}
