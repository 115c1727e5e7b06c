package app.bluetooth.scan;

import android.bluetooth.le.ScanFilter;

public class ScanFilterFactory {
    public static ScanFilter toScanFilter(ScanFilterSpec spec) {
        return new ScanFilter.Builder()
                .setDeviceAddress(spec.getDeviceAddress())
                .setDeviceName(spec.getDeviceName())
                .setServiceData(spec.getServiceDataUuid(), spec.getServiceData())
                .setServiceUuid(spec.getServiceUuid(), spec.getServiceUuidMask())
                .setManufacturerData(spec.getManufacturerId(), spec.getManufacturerData())
                .setManufacturerData(spec.getManufacturerId(), spec.getManufacturerData(), spec.getManufacturerDataMask())
                .build();
    }
}
