/*
 * Commands go in through enqueueCommand as FirmwareData, and the implementation decides when each
 * one is written.
 */
package scale.ble;

import app.scale.bean.FirmwareData;

/**
 * Takes the commands for a scale and sends them one at a time. Each command names its
 * characteristic's UUID (name), carries the bytes to write (data) and a result code that the
 * replies to it report (version).
 */
public interface BleCommandSource {

    void enqueueCommand(FirmwareData command);
}
