/*
 * Parses raw advertising bytes once, in the static parse. The results are a name, a UUID list,
 * service data keyed by UUID and manufacturer data keyed by company id; the getters only read
 * them. The raw array is kept by reference and returned as is by getBytes, which MeasureMode
 * writes to a Parcel.
 */
package app.bluetooth.scan;

import android.os.ParcelUuid;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * An advertisement split into its AD structures (length, type, data): local name, service UUIDs,
 * service data and manufacturer specific data, keeping the raw bytes.
 */
public class ScanRecord {
    private final byte[] bytes;
    private String deviceName;
    private final List<ParcelUuid> serviceUuids = new ArrayList<>();
    private final Map<ParcelUuid, byte[]> serviceData = new HashMap<>();
    private final SparseArray<byte[]> manufacturerData = new SparseArray<>();

    private ScanRecord(byte[] bytes) {
        this.bytes = bytes;
    }

    /**
     * Parses up to the first zero length or malformed structure; null bytes give an empty record.
     */
    public static ScanRecord parse(byte[] bytes) {
        ScanRecord record = new ScanRecord(bytes);
        int pos = 0;
        while (bytes != null && pos < bytes.length) {
            // The length byte counts the type byte and the data, but not itself.
            int length = bytes[pos] & 0xFF;
            // A structure at pos runs to index pos+length, which must be inside the array.
            // Example: 02 01 06 03 03 0D 18 (7 bytes) reads 02 01 06, then 03 03 0D 18 (3+3=6 <
            // 7), then stops at pos 7. A zero length, as in trailing padding, ends parsing.
            if (length == 0 || pos + length >= bytes.length) {
                break;
            }
            int type = bytes[pos + 1] & 0xFF;
            int start = pos + 2;
            // The data size excludes the type byte.
            int size = length - 1;
            switch (type) {
                // AD types 0x02 to 0x07 are incomplete and complete lists of 16-, 32- and 128-bit
                // service UUIDs; both forms go into the same list.
                case 0x02: case 0x03:
                    record.addUuids(bytes, start, size, 2);
                    break;
                case 0x04: case 0x05:
                    record.addUuids(bytes, start, size, 4);
                    break;
                case 0x06: case 0x07:
                    record.addUuids(bytes, start, size, 16);
                    break;
                case 0x08: case 0x09:
                    // Types 0x08 (shortened) and 0x09 (complete) hold the local name, decoded with
                    // the platform default charset. A later name structure replaces an earlier
                    // one.
                    record.deviceName = new String(bytes, start, size);
                    break;
                case 0x16: case 0x20: case 0x21:
                    // Types 0x16, 0x20 and 0x21 start with a 16-, 32- or 128-bit UUID, and the
                    // rest is the value stored under it. A repeated UUID keeps its last value.
                    int uuidSize = type == 0x16 ? 2 : type == 0x20 ? 4 : 16;
                    if (size >= uuidSize) {
                        record.serviceData.put(uuid(bytes, start, uuidSize),
                                Arrays.copyOfRange(bytes, start + uuidSize, start + size));
                    }
                    break;
                case 0xFF:
                    if (size >= 2) {
                        // The company id is the first two data bytes, little-endian, so FF FF
                        // gives 0xFFFF. The stored array is what follows it.
                        int id = ((bytes[start + 1] & 0xFF) << 8) | (bytes[start] & 0xFF);
                        record.manufacturerData.put(id, Arrays.copyOfRange(bytes, start + 2, start + size));
                    }
                    break;
                default:
                    break;
            }
            // Skips the length byte plus the whole structure.
            pos += length + 1;
        }
        return record;
    }

    private void addUuids(byte[] data, int start, int size, int uuidSize) {
        // A trailing run shorter than one UUID is ignored.
        for (int i = start; i + uuidSize <= start + size; i += uuidSize) {
            serviceUuids.add(uuid(data, i, uuidSize));
        }
    }

    /**
     * 16- and 32-bit UUIDs are short forms of the Bluetooth base UUID; all are little-endian.
     */
    private static ParcelUuid uuid(byte[] data, int start, int size) {
        if (size == 16) {
            long msb = 0, lsb = 0;
            for (int i = 0; i < 8; i++) {
                // The bytes are little-endian, so the first eight form the low half.
                lsb |= (data[start + i] & 0xFFL) << (8 * i);
                msb |= (data[start + 8 + i] & 0xFFL) << (8 * i);
            }
            return new ParcelUuid(new UUID(msb, lsb));
        }
        long value = 0;
        for (int i = 0; i < size; i++) {
            value |= (data[start + i] & 0xFFL) << (8 * i);
        }
        // Short forms expand into the Bluetooth base UUID: bytes 0D 18 give value 0x180D and so
        // 0000180d-0000-1000-8000-00805f9b34fb.
        return new ParcelUuid(new UUID((value << 32) | 0x1000L, 0x800000805F9B34FBL));
    }

    public byte[] getBytes() {
        return bytes;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public List<ParcelUuid> getServiceUuids() {
        return serviceUuids;
    }

    public byte[] getServiceData(ParcelUuid uuid) {
        return serviceData.get(uuid);
    }

    /**
     * @return the data after the company id, or null when the record has none for this id
     */
    public byte[] getManufacturerData(int manufacturerId) {
        return manufacturerData.get(manufacturerId);
    }
}
