/*
 * Contract for turning a finished measurement into the two whole numbers echoed back to the scale.
 */
package app.sdk.scale.algorithm;

import com.qingniu.scale.model.BleScaleData;

/**
 * Picks, from a finished measurement, the height and age values the scale is sent back for
 * display.
 */
public interface ScaleAlgorithm {

    int getHeight(BleScaleData data);

    int getAge(BleScaleData data);
}
