/*
 * Reuses DecoderBase's state and builders for scales that are never connected. Each advertisement
 * payload is parsed, and the listener gets either a weight update or one finished measurement.
 */
package ble.broadcast;

import com.qingniu.scale.model.BleScaleData;

import app.core.protocol.bean.ScaleData;
import app.scale.bean.ScaleDevice;
import app.scale.bean.UserInfo;
import scale.ble.protocol.DecoderBase;
import scale.ble.protocol.ResultListener;

import java.util.Calendar;
import java.util.UUID;

/**
 * Decodes a broadcast scale's advertisement: the weight payload of {@link ScaleData}, read for the
 * device's protocol code. A reading that is not complete is a real-time weight (state 6); a
 * complete one is the measurement (state 9), reported once until the scale shows a changing weight
 * again.
 */
public class BroadcastDecoder extends DecoderBase {

    public BroadcastDecoder(ScaleDevice device, UserInfo userInfo, ResultListener listener) {
        super(device, userInfo, listener);
    }

    @Override
    public void send(UUID serviceUuid, byte[] data) {
        // The device type selects the protocol; null means the payload is not a weight frame, and
        // it is ignored.
        ScaleData scaleData = ScaleData.parse(data, deviceInfo.getType());
        if (scaleData == null) {
            return;
        }
        // Every unsteady reading sets state 6, which re-arms the complete branch for the next
        // weighing.
        if (!scaleData.isComplete()) {
            setState(6);
            listener.onWeightUpdate(scaleData.getWeight(), 0);
        } else if (state != 9) {
            setState(9);
            // The single resistance fills both resistance arguments, and the last flag is true
            // only when it is positive.
            int resistance = scaleData.getResistance();
            // The time stamp is the phone's clock at decoding.
            BleScaleData bleScaleData = buildScaleData(scaleData.getWeight(), Calendar.getInstance().getTime(),
                    resistance, resistance, resistance > 0);
            listener.onMeasureComplete(buildMeasureResult(bleScaleData, userInfo));
        }
    }
}
