/*
 * Turns a yyyyMMdd integer into a Date at midnight in the default time zone.
 */
package flutter.qn.ble.util;

import java.util.Calendar;
import java.util.Date;

/**
 * The Dart side sends a birthday as one int in the form yyyyMMdd (19900315 is 15 March 1990).
 */
public final class BirthdayConverter {

    private BirthdayConverter() {
    }

    public static Date convert(int birthday) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        // Example: 19900315 gives year 1990, month 3 − 1 = 2, because Calendar months start at
        // zero, and day 15.
        calendar.set(birthday / 10000, birthday / 100 % 100 - 1, birthday % 100);
        return calendar.getTime();
    }
}
