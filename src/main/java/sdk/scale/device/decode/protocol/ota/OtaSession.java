/*
 * Runs a chunked firmware upload as a small state machine. A ready status from the scale sets
 * ready and sends the first chunk. Each notification on the data characteristic clears waiting and
 * sends the next chunk, and once the image is used up a single end command goes to the command
 * characteristic. offset and sequence advance together, one chunk per acknowledgement, and every
 * write goes out through the OtaCallback; a later accepted status reports completion.
 */
package sdk.scale.device.decode.protocol.ota;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import app.scale.bean.ScaleDevice;
import common.log.Logger;
import scale.ble.uuid.ScaleUuids;

import java.util.UUID;

/**
 * Uploads a firmware image over the OTA characteristics, after the start command (firmware
 * version and image size) went to the scale.
 * <ul>
 * <li>OTA status 0x8022, notified by the scale: 0x01 ready for the image, 0x03 image accepted,
 * 0x04 upload failed.</li>
 * <li>OTA data 0x8021: the app writes the image in chunks, [sequence number (2, big-endian),
 * image bytes]; a chunk fills the MTU payload. The scale notifies on the same characteristic when
 * it has stored a chunk, and the next one goes out.</li>
 * <li>OTA command 0x8020: after the last chunk the app writes [0x02, chunk count (2,
 * big-endian)].</li>
 * </ul>
 */
public class OtaSession implements OtaHandler {
    public static final String TAG = "OtaSession";

    public ScaleDevice device;
    public byte[] rom;
    public OtaCallback callback;
    /** Image bytes per chunk: the MTU payload less the sequence number. */
    public int chunkSize = 18;
    /**
     * Index in rom of the first byte not yet sent.
     */
    public int offset;
    /**
     * Number of the next chunk; after the last chunk it equals the chunk count put into the end
     * command.
     */
    public int sequence;
    public boolean ready;
    /** A chunk is written and the scale has not stored it yet. */
    public boolean waiting;
    /**
     * Set once the end command is written, so later calls send nothing more.
     */
    public boolean ended;

    public OtaSession(ScaleDevice device, byte[] rom, OtaCallback callback) {
        this.device = device;
        this.rom = rom;
        this.callback = callback;
    }

    @Override
    public void onData(UUID uuid, byte[] data) {
        // Status codes arrive only on the status characteristic; data acknowledgements come
        // through onCharacteristicChanged.
        if (!ScaleUuids.otaStatusUuid.equals(uuid)) {
            return;
        }
        switch (data[0]) {
            case 0x01:
                ready = true;
                sendNext();
                break;
            case 0x03:
                callback.onOtaComplete();
                break;
            case 0x04:
                Logger.warn(TAG, "OTA失败 " + device.getMac());
                break;
            default:
                break;
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        if (ScaleUuids.otaDataUuid.equals(characteristic.getUuid())) {
            waiting = false;
            sendNext();
        }
    }

    @Override
    public void onMtuSizeChanged(int size) {
        // The size includes the two sequence bytes: 185 leaves 183 image bytes per chunk.
        chunkSize = size - 2;
    }

    @Override
    public void sendNext() {
        // Nothing goes out before the ready status or while a chunk awaits its acknowledgement, so
        // at most one chunk is in flight.
        if (!ready || waiting) {
            return;
        }
        if (offset < rom.length) {
            int end = Math.min(offset + chunkSize, rom.length);
            // A 40-byte image with chunkSize 18 goes out as chunks 0, 1 and 2, carrying 18, 18 and
            // 4 bytes, and then the end command [0x02, 0x00, 0x03].
            byte[] chunk = new byte[end - offset + 2];
            chunk[0] = (byte) (sequence >> 8);
            chunk[1] = (byte) sequence;
            System.arraycopy(rom, offset, chunk, 2, end - offset);
            offset = end;
            sequence++;
            waiting = true;
            callback.onOtaData(ScaleUuids.otaDataUuid, chunk);
        } else if (!ended) {
            ended = true;
            callback.onOtaData(ScaleUuids.otaCommandUuid, new byte[]{0x02, (byte) (sequence >> 8), (byte) sequence});
        }
        Logger.debug(TAG, "OTA " + offset + "/" + rom.length);
    }
}
