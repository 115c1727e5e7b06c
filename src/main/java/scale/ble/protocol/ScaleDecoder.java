package scale.ble.protocol;

import app.scale.bean.ScaleDevice;
import app.scale.bean.UserInfo;

/**
 * Adds nothing to DecoderBase; FoodDecoder extends it and passes its listener through unchanged.
 */
public abstract class ScaleDecoder extends DecoderBase {

    public ScaleDecoder(ScaleDevice deviceInfo, UserInfo userInfo, ResultListener listener) {
        super(deviceInfo, userInfo, listener);
    }

}
