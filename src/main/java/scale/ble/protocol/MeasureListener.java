/*
 * Receives one decoded reading per frame, with its flags, weight ratio, capability bits and
 * enabled mode list, as FoodDecoder passes them.
 */
package scale.ble.protocol;

import app.bluetooth.scan.MeasureMode;

import java.util.ArrayList;

public interface MeasureListener extends ResultListener {

    void onBodyData(boolean weightPeel, boolean isNegative, boolean isOverload, double weight, int scaleVersion, boolean isSteady,
                    MeasureMode measureMode, double weightRadio, boolean isStandby, boolean isSupportAppSwitchUnit, boolean isSupportAppPeel, ArrayList<Integer> unitList);

}
