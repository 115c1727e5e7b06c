/*
 * Four shapes with the values 0 to 3, each equal to its ordinal; SHAPE_NONE has value 0.
 */
package app.constant;

/**
 * Body shape a user picks; together with {@link BodyGoal} it selects the measurement algorithm
 * (see app.util.AlgorithmMatcher). Parcels carry the ordinal, so keep the order.
 */
public enum BodyShape {
    SHAPE_NONE(0),
    SHAPE_SLIM(1),
    SHAPE_NORMAL(2),
    SHAPE_STRONG(3);

    private final int value;

    BodyShape(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
