/*
 * Callbacks that trace a scale's lifecycle: scanned, connected, a started task with percentage
 * progress, then finish or error, and disconnecting.
 */
package app.callback;

import app.scale.receiver.ScaleDevice;

/**
 * 设备连接状态回调
 */
public interface DeviceCallback {

    void onConnect(ScaleDevice device);

    void onDisconnecting(ScaleDevice device);

    void onScanned(ScaleDevice device);

    void onStart(ScaleDevice device);

    void onProgress(ScaleDevice device, int percentage);

    void onFinish(ScaleDevice device);

    void onError(ScaleDevice device);
}
