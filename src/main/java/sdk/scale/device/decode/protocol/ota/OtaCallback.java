/*
 * Two calls by which an OTA session asks its owner to write to an OTA characteristic and reports
 * that the upload succeeded.
 */
package sdk.scale.device.decode.protocol.ota;

import java.util.UUID;

/**
 * What an OTA session needs from its manager: writing to the OTA characteristics and hearing
 * that the scale took the new firmware.
 */
public interface OtaCallback {

    void onOtaData(UUID uuid, byte[] data);

    void onOtaComplete();
}
