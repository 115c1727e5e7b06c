/*
 * Holds privacy logging settings: a new config is enabled, has debug false, and starts with one
 * LogPrinter.
 */
package privacy.guard;

import java.util.ArrayList;

import privacy.guard.printer.BasePrinter;
import privacy.guard.printer.LogPrinter;

public final class PrivacyConfig {

    public boolean enabled;

    public ArrayList<BasePrinter> printers;

    public boolean debug;

    public PrivacyConfig() {
        this.enabled = true;
        addPrinter(new LogPrinter());
    }

    /**
     * Creates the list on first use and returns this for chaining; the same printer may be added
     * more than once.
     */
    public final PrivacyConfig addPrinter(BasePrinter basePrinter) {
        if (printers == null) {
            printers = new ArrayList<>();
        }
        printers.add(basePrinter);
        return this;
    }

    public final boolean isEnabled() {
        return enabled;
    }

    public final ArrayList<BasePrinter> getPrinters() {
        return printers;
    }

    public final boolean isDebug() {
        return debug;
    }
}
