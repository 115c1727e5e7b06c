/*
 * Base listener for scale events, each tied to a device: a typed integer event, and changes of
 * name, info, stored user records, weight, unit and code; two listeners here extend it.
 */
package app.callback;

import app.scale.receiver.ScaleDevice;
import app.scale.receiver.ScaleEvent;
import app.scale.receiver.StoredRecord;

import java.util.List;

/**
 * 秤事件监听器接口
 */
public interface DeviceEventListener {

    void onDeviceEvent(ScaleDevice device, int type);

    void onNameChanged(ScaleDevice device, String name);

    void onInfoChanged(ScaleDevice device, ScaleEvent event);

    void onUsersChanged(ScaleDevice device, List<StoredRecord> users);

    void onWeightChanged(ScaleDevice device, double weight);

    void onUnitChanged(ScaleDevice device, int unit);

    void onCodeChanged(ScaleDevice device, int code);
}
