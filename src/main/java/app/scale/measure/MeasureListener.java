/*
 * Hook interface whose methods receive the measurement bean itself. An implementation adjusts
 * resistances by changing that bean in place; nothing is returned.
 */
package app.scale.measure;

import app.scale.bean.ScaleMeasuredBean;

/**
 * Adjusts the resistances of a measurement before its indicators are computed.
 */
public interface MeasureListener {

    void adjustResistance(ScaleMeasuredBean bean);

    /**
     * @param bleEight true for a single-Bluetooth eight-electrode scale, false for a dual-mode one
     */
    void adjustEightResistance(ScaleMeasuredBean bean, boolean bleEight);
}
