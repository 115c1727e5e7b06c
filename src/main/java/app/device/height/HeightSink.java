package app.device.height;

import app.device.base.DeviceListener;

/**
 * Marker type that lets HeightDecoder act as a DeviceListener.
 */
public interface HeightSink extends DeviceListener {

}
