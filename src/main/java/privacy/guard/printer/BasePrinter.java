/*
 * Contract for printers given a function name, alias and message.
 */
package privacy.guard.printer;

public abstract class BasePrinter {
    public abstract void print(String funName, String funAlias, String msg);
}
