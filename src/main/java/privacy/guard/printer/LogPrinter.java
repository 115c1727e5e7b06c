/*
 * Joins name, alias and message with dashes and logs them at info level; print(a, b, c) logs "msg
 * : a-b-c".
 */
package privacy.guard.printer;

import privacy.guard.logger.PrivacyLogger;

public final class LogPrinter extends BasePrinter {
    @Override
    public void print(String funName, String funAlias, String msg) {
        logMessage(funName + '-' + funAlias + '-' + msg);
    }
    public void logMessage(String msg) {
        PrivacyLogger.companion.logInfo("msg : " + msg);
    }
}
