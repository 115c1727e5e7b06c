/*
 * Static lookup from a body shape and goal to an algorithm number, plus the mapping of that number
 * and a gender to the user-scale code.
 */
package app.util;

import app.constant.BodyGoal;
import app.constant.BodyShape;

/**
 * Picks the body-composition algorithm for a user's body shape and goal.
 * <p>
 * Algorithms: 1 standard, 2 lean, 3 athletic. 0 means neither shape nor goal was chosen and 10
 * means a goal without a shape; both leave the choice to the device's default. -1 means the pair
 * has no algorithm (a slim body that wants to lose fat).
 * <pre>
 *                 NONE  LOSE_FAT  STAY_HEALTH  GAIN_MUSCLE
 *   SHAPE_NONE      0      10        10          10
 *   SHAPE_SLIM      2      -1         2           2
 *   SHAPE_NORMAL    1       1         1           1
 *   SHAPE_STRONG    3       3         3           3
 * </pre>
 * A user scale takes the algorithm per gender: code 2a-1 for a man, 2a for a woman (1 to 6).
 */
public final class AlgorithmMatcher {
    public static final int STANDARD = 1;
    public static final int ATHLETIC = 3;

    /**
     * Rows are indexed by BodyShape ordinal and columns by BodyGoal ordinal, so reordering either
     * enum changes every answer.
     */
    private static final int[][] TABLE = {
            {0, 10, 10, 10},
            {2, -1, 2, 2},
            {1, 1, 1, 1},
            {3, 3, 3, 3},
    };

    private AlgorithmMatcher() {
    }

    public static int matchAlgorithm(BodyShape shape, BodyGoal goal) {
        // With the enum order of the table above, SHAPE_SLIM with LOSE_FAT reads TABLE[1][1],
        // which is -1.
        return TABLE[shape.ordinal()][goal.ordinal()];
    }

    /**
     * True when the pair selects the athletic algorithm; a missing shape or goal never does.
     */
    public static boolean matchesAthlete(BodyShape shape, BodyGoal goal) {
        return shape != null && goal != null && matchAlgorithm(shape, goal) == ATHLETIC;
    }

    /**
     * The user-scale code for algorithm (1 to 3; any other value counts as standard) and gender
     * (1 man, else woman).
     */
    public static int convertAlgorithm(int gender, int algorithm) {
        // Out-of-range values, including the 0, 10 and -1 the table can give, fall back to
        // standard.
        if (algorithm < STANDARD || algorithm > ATHLETIC) {
            algorithm = STANDARD;
        }
        // Athletic (3) gives 5 for a man and 6 for a woman; standard gives 1 and 2.
        return gender == 1 ? algorithm * 2 - 1 : algorithm * 2;
    }
}
