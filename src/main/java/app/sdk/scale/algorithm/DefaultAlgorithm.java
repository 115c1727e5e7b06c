/*
 * Returns the measurement's own height and body age, changed only by rounding.
 */
package app.sdk.scale.algorithm;

import com.qingniu.scale.model.BleScaleData;

/**
 * Takes the values as the measurement holds them: its height (rounded to whole centimetres) and
 * its body age.
 */
public class DefaultAlgorithm implements ScaleAlgorithm {

    @Override
    public int getHeight(BleScaleData data) {
        // Math.round rounds half up, so 170.5 gives 171 and 170.4 gives 170.
        return (int) Math.round(data.getHeight());
    }

    @Override
    public int getAge(BleScaleData data) {
        return data.getBodyAge();
    }
}
