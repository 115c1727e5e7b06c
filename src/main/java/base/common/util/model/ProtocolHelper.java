/*
 * Model checks derived from the parsed advertisement rather than read from it directly.
 */
package base.common.util.model;

import app.bluetooth.scan.MeasureMode;
import app.core.protocol.parser.ScaleParser;

/**
 * Model rules the advertisement does not state itself.
 */
public class ProtocolHelper {

    /**
     * Scales that name no model (model id 0000, or no scale data) are the first model, 0334,
     * which also measures bone mass.
     */
    public static boolean isSpecialModel(MeasureMode device) {
        // The constant is the receiver, so a null model name gives false rather than throwing.
        return "0000".equals(ScaleParser.getModelName(device));
    }
}
