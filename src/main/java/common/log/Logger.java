/*
 * Sends SDK log lines to Android's Log.println at a chosen priority, with all public methods
 * funnelling into one print routine. The info/log and debug/logDebug pairs, and toHex/toHexString,
 * behave identically. One global switch silences every method at once.
 */
package common.log;

import android.util.Log;

import util.hex.HexUtil;

/**
 * The SDK's one logger. With two or three parts the first is the tag and the rest the message;
 * with one part the SDK's own tag is used. Nothing is written while logging is disabled.
 */
public final class Logger {
    private static final String TAG = "QNBle";
    /**
     * Volatile, so a change made on one thread is seen by logging calls on any other thread.
     */
    private static volatile boolean logEnabled = true;

    private Logger() {
    }

    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    public static void debug(String... parts) {
        print(Log.DEBUG, parts);
    }

    public static void info(String... parts) {
        print(Log.INFO, parts);
    }

    public static void warn(String... parts) {
        print(Log.WARN, parts);
    }

    public static void error(String... parts) {
        print(Log.ERROR, parts);
    }

    public static void log(String... parts) {
        print(Log.INFO, parts);
    }

    public static void logDebug(String... parts) {
        print(Log.DEBUG, parts);
    }

    public static void debugWithTag(String tag, String msg) {
        print(Log.DEBUG, tag, msg);
    }

    public static String toHex(byte[] data) {
        return HexUtil.toHex(data);
    }

    public static String toHexString(byte[] data) {
        return HexUtil.toHex(data);
    }

    private static void print(int priority, String... parts) {
        if (!logEnabled || parts == null || parts.length == 0) {
            return;
        }
        // Example: debug("Scale", "weight=", "60") logs "weight=60" under tag "Scale", while
        // debug("ready") logs "ready" under QNBle. Parts are joined with no separator.
        String tag = parts.length > 1 ? parts[0] : TAG;
        StringBuilder msg = new StringBuilder();
        for (int i = parts.length > 1 ? 1 : 0; i < parts.length; i++) {
            msg.append(parts[i]);
        }
        Log.println(priority, tag, msg.toString());
    }
}
