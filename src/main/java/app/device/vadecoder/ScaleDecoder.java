/*
 * A manager drives this contract: it feeds every notification into onDataNotify, forwards
 * peripheral events, and calls identifyWeight with a weight, which returns a boolean.
 */
package app.device.vadecoder;

import java.util.UUID;

/**
 * A multi-user scale decoder: parses the scale's notifications and sends the weight that
 * identifies the user.
 */
public interface ScaleDecoder {

    boolean identifyWeight(Double weight);

    void onDataNotify(UUID uuid, byte[] bytes);

    void onPeripheralEvent(UUID notificationUid, double peripheralType, int eventCode, double eventValue, int statusFlag);

}
