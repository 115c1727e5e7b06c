/*
 * Writes privacy messages to the Android log under the PrivacyOfficer tag, at error or info level,
 * only while PrivacyGuard reports enabled; the check runs on every call.
 */
package privacy.guard.logger;

import android.util.Log;

import privacy.guard.PrivacyGuard;

public final class PrivacyLogger {
    public static final Companion companion = new Companion();
    public static final class Companion {
        public Companion() {
        }
        public final void logError(String msg) {
            if (PrivacyGuard.INSTANCE.isEnabled()) Log.e("PrivacyOfficer", msg);
        }
        public final void logInfo(String msg) {
            if (PrivacyGuard.INSTANCE.isEnabled()) Log.i("PrivacyOfficer", msg);
        }
    }
}
