/*
 * Four goals with the values 0 to 3, each equal to its ordinal; GOAL_NONE has value 0.
 */
package app.constant;

/**
 * Fitness goal a user picks; together with {@link BodyShape} it selects the measurement
 * algorithm (see app.util.AlgorithmMatcher). Parcels carry the ordinal, so keep the order.
 */
public enum BodyGoal {
    GOAL_NONE(0),
    GOAL_LOSE_FAT(1),
    GOAL_STAY_HEALTH(2),
    GOAL_GAIN_MUSCLE(3);

    private final int value;

    BodyGoal(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
