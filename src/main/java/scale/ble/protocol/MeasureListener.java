package scale.ble.protocol;

import app.bluetooth.scan.MeasureMode;

import java.util.ArrayList;

public interface MeasureListener extends ResultListener {

    /**
     * FoodDecoder always passes null for measureMode. It hands over its own availableModes list,
     * which later frames clear and refill.
     */
    void onBodyData(boolean hasRange, boolean hasBodyType, boolean isStabilized, double weight, int measureType, boolean supportsRange,
                    MeasureMode measureMode, double weightRadio, boolean oolong, boolean fat, boolean calorie, ArrayList<Integer> availableModes);

}
