/*
 * Checks ScaleMeasuredBean.generate, which takes the scale data and the user set on the bean. It
 * returns a bean with the weight adjusted and BMI and body fat computed, or null when there is no
 * user. Every case uses the same 170 cm, 30 year old man with resistance 500; only the weight,
 * clothes, measured height and height mode vary.
 */
package app.scale.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.qingniu.scale.model.BleScaleData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.util.DateUtil;

@RunWith(RobolectricTestRunner.class)
public class ScaleMeasuredBeanTest {

    private static ScaleMeasuredBean bean(double weight, double clothes, double height, int heightMode) {
        UserInfo user = new UserInfo();
        user.setGender(1);
        user.setHeight(170);
        user.setBirthday(DateUtil.getBirthdayForAge(30));
        user.setClothesWeight(clothes);
        BleScaleData data = new BleScaleData();
        data.setWeight(weight);
        data.setResistance50(500);
        data.setHeight(height);
        data.setHeightMode(heightMode);
        ScaleMeasuredBean bean = new ScaleMeasuredBean();
        bean.setData(data);
        bean.setUser(user);
        return bean;
    }

    @Test
    public void clothesAreDeductedButNeverMoreThanHalfTheWeight() {
        // 60 - 1 = 59, while 40 kg of clothes is capped at half of 60, which leaves 30.
        assertEquals(59.0, bean(60, 1, 0, 0).generate().getData().getWeight(), 1e-9);
        assertEquals(30.0, bean(60, 40, 0, 0).generate().getData().getWeight(), 1e-9);
    }

    @Test
    public void measuredHeightGivesBmiRoundedHalfUp() {
        // 90.2 / 2.00² = 22.55, which half-up rounding makes 22.6. The measured 200 cm is used
        // instead of the user's 170.
        BleScaleData data = bean(90.2, 0, 200, 0).generate().getData();
        assertEquals(22.6, data.getBmi(), 1e-9);
        assertTrue(data.getBodyfat() > 0);
    }

    @Test
    public void heightModeOneOnlyComputesBmiFromTheRawWeight() {
        // 70 / 1.75² = 22.86, which gives 22.9. The clothes are not deducted, the mode becomes 2,
        // and body fat stays 0.
        BleScaleData data = bean(70, 5, 175, 1).generate().getData();
        assertEquals(70.0, data.getWeight(), 1e-9);
        assertEquals(22.9, data.getBmi(), 1e-9);
        assertEquals(2, data.getHeightMode());
        assertEquals(0.0, data.getBodyfat(), 1e-9);
    }

    @Test
    public void noUserGivesNull() {
        ScaleMeasuredBean bean = bean(60, 0, 0, 0);
        bean.setUser(null);
        assertNull(bean.generate());
    }

    @Test
    public void survivesAParcelRoundTrip() {
        // The generated bean, with a protocol type set, is written and read back. Its toString
        // output, body fat and user age must survive the trip.
        ScaleMeasuredBean bean = bean(60, 1, 0, 0).generate();
        bean.setScaleProtocolType(2);
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(bean, 0);
        parcel.setDataPosition(0);
        ScaleMeasuredBean copy = parcel.readParcelable(ScaleMeasuredBean.class.getClassLoader());
        parcel.recycle();
        assertEquals(bean.toString(), copy.toString());
        assertEquals(bean.getData().getBodyfat(), copy.getData().getBodyfat(), 0);
        assertEquals(bean.getUser().getAge(), copy.getUser().getAge());
    }
}
