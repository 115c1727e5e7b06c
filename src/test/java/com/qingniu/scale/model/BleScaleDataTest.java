/*
 * Checks the body-composition values BleScaleData derives from weight, resistance and a user
 * profile, and checks that without resistance only BMI is filled.
 */
package com.qingniu.scale.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import app.scale.bean.UserInfo;
import app.util.DateUtil;

public class BleScaleDataTest {

    /**
     * Height is fixed at 175 cm and age at 30; only the gender varies, and gender 1 is the man
     * described in the comment below.
     */
    private static UserInfo user(int gender) {
        UserInfo user = new UserInfo();
        user.setGender(gender);
        user.setHeight(175);
        user.setBirthday(DateUtil.getBirthdayForAge(30));
        return user;
    }

    @Test
    public void indicatorsFollowThePublishedEquations() {
        // 175 cm, 70 kg, 500 ohm, man of 30: H²/R = 61.25, FFM = 55.09 kg (Deurenberg 1991).
        BleScaleData data = new BleScaleData();
        data.setWeight(70);
        data.setResistance50(500);
        data.init(3, user(1));
        // BMI is 70 / 1.75² = 22.86, and body fat is (70 − 55.09) / 70 = 21.3 %. Both are compared
        // after rounding to one decimal.
        assertEquals(22.9, data.getBmi(), 1e-9);
        assertEquals(55.1, data.getLbm(), 1e-9);
        assertEquals(21.3, data.getBodyfat(), 1e-9);
        assertEquals(57.6, data.getWater(), 1e-9);
        assertEquals(31.4, data.getMuscleMass(), 1e-9);
        assertEquals(44.8, data.getMuscle(), 1e-9);
        assertEquals(1560, data.getBmr());
        // Cardiac index at 70 bpm: (138.1 - 11.49 ln 30 + 26.46) / 50, women with 17.04.
        assertEquals(2.5, data.calcHeartIndex(175, 30, 1, 70, 70), 1e-9);
        assertEquals(2.1, data.calcHeartIndex(175, 30, 0, 70, 70), 1e-9);
    }

    @Test
    public void withoutImpedanceOnlyBmiIsComputed() {
        BleScaleData data = new BleScaleData();
        data.setWeight(70);
        // No resistance is set here, so body fat and BMR stay 0 while BMI still comes from the 175
        // cm passed in.
        data.initHeightScale(1, user(0), 175);
        assertEquals(22.9, data.getBmi(), 1e-9);
        assertEquals(0.0, data.getBodyfat(), 0);
        assertEquals(0, data.getBmr());
    }
}
