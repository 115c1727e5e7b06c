/*
 * Stateless unit and age helpers. Each returns either a unit flag or the number it is given, and
 * the only checking is in toAccuracy.
 */
package app.config;

/**
 * Conversions between the values broadcast scales send, the SDK's unit setting and what is sent to
 * connected scales. Units travel as flags: 1 kg, 2 lb, 4 jin, 8 st, 16 st:lb.
 */
public final class ComputeUtil {
    public static final int UNIT_KG = 1;

    private ComputeUtil() {
    }

    /**
     * The unit flag sent to a connected scale for the SDK's unit setting; unset (0) or unknown
     * values give kg.
     */
    public static int toAccuracy(int unit) {
        // Example: 2 (lb) comes back as 2, while 3, which is not a single flag, and 0 both give 1
        // (kg).
        switch (unit) {
            case 1:
            case 2:
            case 4:
            case 8:
            case 16:
                return unit;
            default:
                return UNIT_KG;
        }
    }

    /**
     * The unit a broadcast scale shows, from its value byte (a unit flag; unknown gives kg).
     */
    public static int parseUnit(int value) {
        // Uses the same mapping as toAccuracy.
        return toAccuracy(value);
    }

    /**
     * The user's age in years, which a code-123 broadcast carries as is in its value byte.
     */
    public static int parseAge(int value) {
        return value;
    }
}
