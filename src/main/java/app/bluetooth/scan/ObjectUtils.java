/*
 * Static helpers for hashing, equality and string form that accept null values and compare arrays
 * by their contents.
 */
package app.bluetooth.scan;

import java.util.Arrays;

public class ObjectUtils {
    /**
     * Hashes the varargs array with Arrays.hashCode, so argument order matters and null entries
     * count as 0.
     */
    public static int hashAll(Object... fields) {
        return Arrays.hashCode(fields);
    }
    public static boolean nullSafeEquals(Object o1, Object o2)
    {
        return o1 == null ? o2 == null : o1.equals(o2);
    }

    /**
     * Two nulls are equal and one null is not; arrays of the same type are compared element by
     * element, and nested Object arrays are compared deeply.
     */
    public static boolean deepEquals(Object o1, Object o2) {
        if (o1 == null || o2 == null) {
            return o1 == o2;
        }
        if (o1 instanceof Object[] && o2 instanceof Object[]) {
            return Arrays.deepEquals((Object[]) o1, (Object[]) o2);
        } else if (o1 instanceof boolean[] && o2 instanceof boolean[]) {
            return Arrays.equals((boolean[]) o1, (boolean[]) o2);
        } else if (o1 instanceof byte[] && o2 instanceof byte[]) {
            return Arrays.equals((byte[]) o1, (byte[]) o2);
        } else if (o1 instanceof char[] && o2 instanceof char[]) {
            return Arrays.equals((char[]) o1, (char[]) o2);
        } else if (o1 instanceof double[] && o2 instanceof double[]) {
            return Arrays.equals((double[]) o1, (double[]) o2);
        } else if (o1 instanceof float[] && o2 instanceof float[]) {
            return Arrays.equals((float[]) o1, (float[]) o2);
        } else if (o1 instanceof int[] && o2 instanceof int[]) {
            return Arrays.equals((int[]) o1, (int[]) o2);
        } else if (o1 instanceof long[] && o2 instanceof long[]) {
            return Arrays.equals((long[]) o1, (long[]) o2);
        } else if (o1 instanceof short[] && o2 instanceof short[]) {
            return Arrays.equals((short[]) o1, (short[]) o2);
        }
        // Arrays of different types, such as int[] against long[], reach equals here, which for
        // arrays is identity, so they compare unequal unless they are the same object.
        return o1.equals(o2);
    }

    public static String safeToString(Object o) {
        return o == null ? "null" : o.toString();
    }
}
