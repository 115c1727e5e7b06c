package scale.ble.protocol;

import app.scale.bean.ScaleMeasuredBean;

import java.util.List;

/**
 * Receives decoder output: state changes from setState, live weights, single completed
 * measurements and result lists.
 */
public interface ResultListener {

    void onResultsReady(List<ScaleMeasuredBean> result);

    void onMeasureStateChange(int state);

    void onWeightUpdate(double weight, double weightTemp);

    void onMeasureComplete(ScaleMeasuredBean bean);

}
