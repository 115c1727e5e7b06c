/*
 * Decodes notification frames from a height scale into a HeightRecord and reports it through
 * HeightListener. onNotify drops null data and forwards the frame to send. send accepts only
 * frames of at least 12 bytes whose first byte is 0x10, and reads height, an optional weight and a
 * result from fixed offsets. It acknowledges each accepted frame with a command. The inherited
 * state is set to 9 after the first report, so repeated frames are still acknowledged but are not
 * reported again.
 */
package app.device.height;

import common.log.Logger;
import app.device.bean.HeightRecord;
import app.scale.bean.ScaleDevice;
import app.scale.bean.UserInfo;
import scale.ble.protocol.CommandBuilder;
import scale.ble.protocol.DecoderBase;
import scale.sdk.ble.util.ByteUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

public class HeightDecoder extends DecoderBase implements HeightSink {

    /**
     * This is the same object that is passed to the superclass, kept here with its HeightListener
     * type so onHeightData and sendCommand can be reached.
     */
    public HeightListener listener2;

    public HeightDecoder(ScaleDevice scaleDevice, UserInfo scaleUserInfo, HeightListener listener) {
        super(scaleDevice, scaleUserInfo, listener);
        this.listener2 = listener;
    }

    @Override
    public void send(UUID serviceId, byte[] data) {
        if (data == null){
            return;
        }
        // The reads below go up to index 10, so shorter frames are dropped without an
        // acknowledgement.
        if (data.length < 12) {
            Logger.log("HeightCP30ADecoderImpl", "数据长度异常，不进行测量数据的解析");
            return;
        }

        if (data[0] == 0x10) {
            byte packetIndex = data[2];
            byte packetType = data[3];
            // Bytes 4–5 carry height in tenths, so a raw value of 1705 becomes 170.5.
            double height = ByteUtils.bytesToInt(data[4], data[5]);
            height = height * 0.1;
            byte hgUnit = data[6];
            double realKg = 0;
            // Bytes 7-8 carry the weight only when byte 6 is 1
            if (hgUnit == 0x01) {
                double kg = ByteUtils.bytesToInt(data[7], data[8]);
                // Weight is also in tenths; when byte 6 is not 1, the weight stays 0.
                realKg = kg * 0.1;
            }
            int heightResult = ByteUtils.bytesToInt(data[9], data[10]);
            double result = divideWeight(heightResult, 0.01);
            // The timestamp is the receive time on this side and does not come from the frame.
            Date measureTime = Calendar.getInstance().getTime();
            HeightRecord bean = new HeightRecord();
            bean.setPacketType(packetType);
            bean.setWeight(realKg);
            bean.setPacketIndex(packetIndex);
            bean.setHeight(height);
            bean.setDeviceId(deviceInfo.getMac());
            bean.setMeasureTime(measureTime);
            bean.setUnit(hgUnit);
            bean.setUserId(userInfo.getUserId());
            bean.setResult(result);
            bean.setDeviceName(deviceInfo.getDeviceName());
            // Report only once per measurement
            if (state != 9) {
                setState(9);
                listener2.onHeightData(bean);
            }

            // Acknowledge the measurement frame
            byte[] ack = CommandBuilder.buildFrame(0x1f, 0x01);
            // This is sent even when the report was skipped, so every accepted 0x10 frame gets an
            // acknowledgement.
            listener2.sendCommand(serviceId, ack);
        }
    }

    @Override
    public void onNotify(UUID serviceId, byte[] data) {
        if (data == null){
            return;
        }
        // All length and type checks happen in send.
        send(serviceId, data);
    }
}
