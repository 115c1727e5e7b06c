/*
 * Converts a ScanFilterSpec into a platform ScanFilter by copying each of its criteria into a
 * ScanFilter.Builder; both platform scanners build their filter lists through it.
 */
package app.bluetooth.scan;

import android.bluetooth.le.ScanFilter;

public class ScanFilterFactory {
    public static ScanFilter toScanFilter(ScanFilterSpec spec) {
        ScanFilter.Builder builder = new ScanFilter.Builder()
                .setDeviceAddress(spec.getDeviceAddress())
                .setDeviceName(spec.getDeviceName());
        // The builder refuses a null service-data UUID, so a spec without one sets no service data.
        if (spec.getServiceDataUuid() != null) {
            builder.setServiceData(spec.getServiceDataUuid(), spec.getServiceData());
        }
        // The three-argument setManufacturerData call overwrites what the two-argument call set,
        // so the spec's mask takes effect.
        return builder
                .setServiceUuid(spec.getServiceUuid(), spec.getServiceUuidMask())
                .setManufacturerData(spec.getManufacturerId(), spec.getManufacturerData())
                .setManufacturerData(spec.getManufacturerId(), spec.getManufacturerData(), spec.getManufacturerDataMask())
                .build();
    }
}
