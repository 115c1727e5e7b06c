/*
 * Protocol-level callbacks: ready and stop, each parsed measurement record, device updates,
 * broadcast-type device data and bare integer codes.
 */
package app.callback;

import app.scale.receiver.BroadcastDevice;
import app.scale.receiver.MeasureRecord;
import app.scale.receiver.ScaleDevice;

/**
 * 设备相关数据回调
 */
public interface ProtocolCallback {

    void onReady();

    void onDataParsed(MeasureRecord data);

    void onStop();

    void onUpdate(ScaleDevice device);

    void onBroadcast(BroadcastDevice device);

    void onCode(int code);
}
