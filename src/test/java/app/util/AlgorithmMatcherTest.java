/*
 * Checks AlgorithmMatcher's table from body shape and goal to an algorithm code, whether a pair
 * counts as athlete, and the conversion of a code to the scale's code by gender.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.constant.BodyGoal;
import app.constant.BodyShape;

public class AlgorithmMatcherTest {

    @Test
    public void tableGivesNoneDefaultAndAthleteAlgorithms() {
        assertEquals(0, AlgorithmMatcher.matchAlgorithm(BodyShape.SHAPE_NONE, BodyGoal.GOAL_NONE));
        assertEquals(10, AlgorithmMatcher.matchAlgorithm(BodyShape.SHAPE_NONE, BodyGoal.GOAL_GAIN_MUSCLE));
        assertEquals(3, AlgorithmMatcher.matchAlgorithm(BodyShape.SHAPE_STRONG, BodyGoal.GOAL_LOSE_FAT));
        assertTrue(AlgorithmMatcher.matchesAthlete(BodyShape.SHAPE_STRONG, BodyGoal.GOAL_NONE));
        // A null body shape is not an athlete match.
        assertFalse(AlgorithmMatcher.matchesAthlete(null, BodyGoal.GOAL_NONE));
    }

    @Test
    public void userScaleCodeDependsOnGender() {
        // The same code 3 becomes 5 for gender 1 and 6 for gender 0, while code 0 becomes 1.
        assertEquals(5, AlgorithmMatcher.convertAlgorithm(1, 3));
        assertEquals(6, AlgorithmMatcher.convertAlgorithm(0, 3));
        assertEquals(1, AlgorithmMatcher.convertAlgorithm(1, 0));
    }
}
