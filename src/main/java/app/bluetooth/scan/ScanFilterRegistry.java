/*
 * Holds one process-wide list of ScanFilterSpec and matches scan results against a list of specs
 * in software. Within a spec every field that is set must hold; across specs one passing spec is
 * enough.
 */
package app.bluetooth.scan;

import android.os.ParcelUuid;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The filters every scan uses: handed to the platform scanner from API 21, checked here in
 * software for the legacy scanner. No filters means every result passes.
 */
public class ScanFilterRegistry {
    private static final ScanFilterRegistry INSTANCE = new ScanFilterRegistry();
    /**
     * Copy-on-write, so an iteration sees a snapshot; filters can be added or removed while a
     * match loop runs without a ConcurrentModificationException.
     */
    public final List<ScanFilterSpec> filters = new CopyOnWriteArrayList<>();

    public static ScanFilterRegistry getInstance() {
        return INSTANCE;
    }

    public List<ScanFilterSpec> getFilters() {
        return filters;
    }

    /**
     * @return true when the result passes any of the filters
     */
    public boolean matches(List<ScanFilterSpec> filters, MeasureMode result) {
        // An empty list returns false.
        for (ScanFilterSpec spec : filters) {
            if (matches(spec, result)) {
                return true;
            }
        }
        return false;
    }

    private static boolean matches(ScanFilterSpec spec, MeasureMode result) {
        ScanRecord record = result.getScanRecord();
        if (spec.deviceAddress != null && !spec.deviceAddress.equals(result.getMac())) {
            return false;
        }
        if (spec.deviceName != null && !spec.deviceName.equals(result.getName())) {
            return false;
        }
        // Only the record's UUID list is searched; a UUID that appears only as a service-data key
        // does not count here.
        if (spec.serviceUuid != null && !hasUuid(record.getServiceUuids(), spec.serviceUuid, spec.serviceUuidMask)) {
            return false;
        }
        // Service data is compared as a prefix with no mask. An absent entry fails even when
        // serviceData is null.
        if (spec.serviceDataUuid != null
                && !dataMatches(spec.serviceData, null, record.getServiceData(spec.serviceDataUuid))) {
            return false;
        }
        // A negative manufacturerId skips this check. Otherwise, data for that company id must
        // exist and start with manufacturerData under the mask.
        return spec.manufacturerId < 0 || dataMatches(spec.manufacturerData, spec.manufacturerDataMask,
                record.getManufacturerData(spec.manufacturerId));
    }

    private static boolean hasUuid(List<ParcelUuid> uuids, ParcelUuid wanted, ParcelUuid mask) {
        UUID w = wanted.getUuid();
        // A null mask is all ones, which makes the comparison exact.
        UUID m = mask == null ? new UUID(-1L, -1L) : mask.getUuid();
        for (ParcelUuid uuid : uuids) {
            UUID u = uuid.getUuid();
            // Bits differ where the XOR is 1, and only masked bits count. Example: a mask whose
            // high 32 bits are ones and the rest zeros accepts any UUID that shares its first 32
            // bits with the wanted one.
            if (((u.getMostSignificantBits() ^ w.getMostSignificantBits()) & m.getMostSignificantBits()) == 0
                    && ((u.getLeastSignificantBits() ^ w.getLeastSignificantBits()) & m.getLeastSignificantBits()) == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * The data must be present and start with the wanted bytes, compared under the mask if any.
     */
    private static boolean dataMatches(byte[] wanted, byte[] mask, byte[] data) {
        if (data == null) {
            return false;
        }
        if (wanted == null) {
            return true;
        }
        if (data.length < wanted.length) {
            return false;
        }
        for (int i = 0; i < wanted.length; i++) {
            // Mask and data bytes are sign-extended alike, so the test depends only on their low 8
            // bits. The mask needs at least as many bytes as wanted.
            int m = mask == null ? 0xFF : mask[i];
            if (((data[i] ^ wanted[i]) & m) != 0) {
                return false;
            }
        }
        return true;
    }
}
