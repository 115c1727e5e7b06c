/*
 * Checks that LogPrinter writes to the PrivacyOfficer tag only while PrivacyGuard's shared config
 * is enabled, and that a null config still counts as enabled.
 */
package privacy.guard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import privacy.guard.printer.LogPrinter;

@RunWith(RobolectricTestRunner.class)
public class PrivacyLoggingTest {

    @After
    public void restore() {
        // config is static, so every test gets a fresh PrivacyConfig and its changes cannot reach
        // the next test.
        PrivacyGuard.config = new PrivacyConfig();
    }

    @Test
    public void printerWritesJoinedPartsOnlyWhileEnabled() {
        new LogPrinter().print("open", "o", "x");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("PrivacyOfficer");
        assertEquals(1, logs.size());
        // The parts are joined with hyphens after a fixed msg prefix.
        assertEquals("msg : open-o-x", logs.get(0).msg);

        PrivacyGuard.config.enabled = false;
        new LogPrinter().print("open", "o", "y");
        // While disabled the printer adds nothing, so the count stays at 1.
        assertEquals(1, ShadowLog.getLogsForTag("PrivacyOfficer").size());

        PrivacyGuard.config = null;
        assertTrue(PrivacyGuard.INSTANCE.isEnabled());
    }
}
