/*
 * Checks how ScaleUser.toBleUser turns a user's height, gender string and birthday into a
 * UserInfo. The first test covers the limits on height and age, the mapping of gender to a number,
 * and the null result for an unmapped gender. The second test shows which ScaleUser's display
 * config is copied.
 */
package app.scale.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

import app.scale.bean.UserInfo;
import app.util.DateUtil;

@RunWith(RobolectricTestRunner.class)
public class ScaleUserTest {

    /**
     * The same object is both receiver and argument here, so these cases cannot show which of the
     * two the fields are read from; the second test separates them.
     */
    private static UserInfo toBle(int height, String gender, Date birthday) {
        ScaleUser user = new ScaleUser();
        user.height = height;
        user.gender = gender;
        user.birthDay = birthday;
        return user.toBleUser(user);
    }

    @Test
    public void clampsHeightAndAgeAndMapsGender() {
        UserInfo tall = toBle(250, "male", DateUtil.getBirthdayForAge(1));
        assertEquals(240, tall.getHeight());
        assertEquals(1, tall.getGender());
        assertEquals(3, tall.getAge());
        UserInfo short_ = toBle(30, "female", DateUtil.getBirthdayForAge(90));
        assertEquals(40, short_.getHeight());
        assertEquals(0, short_.getGender());
        assertEquals(80, short_.getAge());
        // Only "male" (1) and "female" (0) are mapped; any other gender string gives null instead
        // of a UserInfo.
        assertNull(toBle(170, "other", DateUtil.getBirthdayForAge(30)));
    }

    @Test
    public void takesTheDisplayConfigOfTheUserItConverts() {
        ScaleUser user = new ScaleUser();
        user.height = 170;
        user.gender = "male";
        user.birthDay = DateUtil.getBirthdayForAge(30);
        user.indicateConfig = new IndicateConfig();
        user.indicateConfig.setShowBmi(false);
        // The receiver is a fresh ScaleUser with no config of its own, so the false can only come
        // from the argument's IndicateConfig.
        assertFalse(new ScaleUser().toBleUser(user).getIndicateConfig().getShowBmi());
    }
}
