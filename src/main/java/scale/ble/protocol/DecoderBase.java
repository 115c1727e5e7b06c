/*
 * Holds state shared by the scale decoders: device and user data, a main-thread Handler, and a
 * numeric state reported through a ResultListener. Subclasses implement send to decode frames and
 * use the helpers here to normalise weights and assemble a measurement result.
 */
package scale.ble.protocol;

import android.os.Handler;
import android.os.Looper;

import app.scale.bean.ScaleDevice;
import app.scale.bean.ScaleMeasuredBean;
import app.scale.bean.UserInfo;

import com.qingniu.scale.model.BleScaleData;

import java.util.Date;

public abstract class DecoderBase implements DataSender {

    public Handler mainHandler;

    public ScaleDevice deviceInfo;

    public ResultListener listener;

    public int protocolFlag;

    public int protocolFlagAlt;

    public int state;

    public UserInfo userInfo;

    public DecoderBase(ScaleDevice deviceInfo, UserInfo userInfo, ResultListener listener) {
        // The Handler is bound to the main looper, so posted work runs on the main thread.
        this.mainHandler = new Handler(Looper.getMainLooper());
        // State starts at 1; ImpedanceScaleDecoder checks for this value before starting a
        // measurement.
        this.state = 1;
        this.deviceInfo = deviceInfo;
        this.userInfo = userInfo;
        this.listener = listener;
    }

    public ScaleMeasuredBean buildMeasureResult(BleScaleData data, UserInfo user) {
        ScaleMeasuredBean bean = new ScaleMeasuredBean();
        bean.setData(data);
        bean.setUser(user);
        return bean;
    }

    public BleScaleData buildScaleData(double weight, Date date, int resistance50, int resistance500, boolean hasMeasured) {
        BleScaleData data = new BleScaleData();
        data.setHasMeasured(hasMeasured);
        data.setWeight(weight);
        data.setMeasureTime(date);
        data.setResistance50(resistance50);
        data.setResistance500(resistance500);
        // The raw and true resistance fields receive the same values.
        data.setTrueResistance50(resistance50);
        data.setTrueResistance500(resistance500);
        data.setMac(deviceInfo.getMac());
        data.setMethod(deviceInfo.getMeasureMethod());
        return data;
    }

    public void formatResistances(BleScaleData data) {
        // Joins the ten readings with commas, the five 20 values first and then the five 100
        // values in the same order.
        String resistances = data.getResistanceLH20() + ","
                + data.getResistanceRH20() + ","
                + data.getResistanceLF20() + ","
                + data.getResistanceRF20() + ","
                + data.getResistanceT20() + ","
                + data.getResistanceLH100() + ","
                + data.getResistanceRH100() + ","
                + data.getResistanceLF100() + ","
                + data.getResistanceRF100() + ","
                + data.getResistanceT100();
        data.setOriginResistances(resistances);
    }

    public void setState(int state) {
        // Setting the current state again is ignored, so the listener hears each change only once;
        // with a null listener the state is only stored.
        if (this.state == state) {
            return;
        }
        this.state = state;
        if (listener != null) {
            listener.onMeasureStateChange(state);
        }
    }

    public double divideWeight(int raw, double divisor) {
        double weight = raw / divisor;
        // Values over 250 are divided by 10 until they fit. Example: raw 30000 over 10 gives 3000,
        // then 300, then 30.
        while (weight > 250.0D) {
            weight /= 10.0D;
        }
        return weight;
    }

    public double multiplyWeight(int raw, double factor) {
        // Applies the same scaling rule as divideWeight after multiplying.
        double weight = raw * factor;
        while (weight > 250.0D) {
            weight /= 10.0D;
        }
        return weight;
    }

}
