/*
 * The callback pair a scan reports to: one call per result, or an error code.
 */
package app.bluetooth.scan;

/**
 * Receives what a {@link ScanManager} finds, and the code of a scan that failed.
 */
public interface ScanListener {

    void onFound(MeasureMode result);

    void onError(int code);
}
