/*
 * Extends ResultListener with a decoder's outbound side: writing commands, packets and
 * acknowledgements to a service UUID, requesting reads, and pushing weight, battery, serial
 * number, model and OTA version details to the caller.
 */
package qn.scale.decode;

import app.scale.bean.ScaleMeasuredBean;

import scale.ble.protocol.ResultListener;

import java.util.UUID;

public interface DecoderCallback extends ResultListener {

    void startMeasurement();

    boolean isTimeSyncRequested();

    void onOtaInfo(int scaleVersion, int bleVersion);

    void showWeight(double weight);

    void setBatteryLevel(int battery);

    void sendCommand(UUID serviceUuid, byte[] data);

    /**
     * ImpedanceScaleDecoder sends every outgoing frame through this method.
     */
    void sendPacket(UUID serviceUuid, byte[] data);

    void requestData(UUID serviceUuid);

    void showBattery(int battery);

    void finishMeasure();

    void setHeartRateSupport(boolean heartRate);

    void writeScaleModel(String mac, String internalModel);

    void notifyResult(UUID serviceUuid, ScaleMeasuredBean bean);

    void showSn(String sn);

    void sendAck(UUID serviceUuid, byte[] data);

}
