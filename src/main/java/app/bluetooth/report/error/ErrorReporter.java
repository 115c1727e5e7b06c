/*
 * Hands an SDK error code to Logger.error under the tag ErrorReporter, as the text "error code:"
 * followed by the number.
 */
package app.bluetooth.report.error;

import android.content.Context;

import common.log.Logger;

/**
 * Records an SDK error code (scan failures 1200-1212, connection states) in the log.
 */
public class ErrorReporter {

    public static void report(Context context, int code) {
        Logger.error("ErrorReporter", "error code:" + code);
    }
}
