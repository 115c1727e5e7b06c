/*
 * Calendar arithmetic in the device's default time zone for ages and birthdays.
 */
package app.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Age and birthday helpers for user profiles.
 */
public final class DateUtil {

    private DateUtil() {
    }

    /**
     * Whole years from birthday to today; negative when the birthday lies in the future.
     */
    public static int getAge(Date birthday) {
        Calendar now = Calendar.getInstance();
        Calendar birth = Calendar.getInstance();
        birth.setTime(birthday);
        int age = now.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
        int nowMonth = now.get(Calendar.MONTH);
        int birthMonth = birth.get(Calendar.MONTH);
        // The year difference drops by one when this year's birthday has not come yet: someone
        // born on the 15th of a month and checked on the 14th of that month 24 years later gets
        // 23.
        if (nowMonth < birthMonth || (nowMonth == birthMonth
                && now.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH))) {
            age--;
        }
        return age;
    }

    /**
     * Today's date, age years ago.
     */
    public static Date getBirthdayForAge(int age) {
        Calendar calendar = Calendar.getInstance();
        // Calendar.add keeps the day valid, so a leap-day date moves to the last day of February
        // in a common year.
        calendar.add(Calendar.YEAR, -age);
        return calendar.getTime();
    }

    /**
     * The date as yyyy-MM-dd.
     */
    public static String format(Date date) {
        // A fresh formatter per call, so no SimpleDateFormat with its internal state is shared
        // between threads; Locale.US keeps the digits ASCII.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date);
    }
}
