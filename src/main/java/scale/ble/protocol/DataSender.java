package scale.ble.protocol;

import java.util.UUID;

/**
 * Entry point that decoders implement to handle one raw frame per call.
 */
public interface DataSender {

    void send(UUID serviceUuid, byte[] data);

}
