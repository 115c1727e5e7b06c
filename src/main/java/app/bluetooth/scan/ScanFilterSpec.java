/*
 * Plain holder of the conditions ScanFilterRegistry checks. The fields are public and set
 * directly; the getters only read them.
 */
package app.bluetooth.scan;

import android.os.ParcelUuid;

/**
 * What a scan result must carry to pass: the same fields as the platform's ScanFilter, where a
 * null field (or a negative manufacturer id) matches anything.
 */
public class ScanFilterSpec {
    public String deviceAddress;
    public String deviceName;
    /**
     * Compared against each advertised UUID under serviceUuidMask.
     */
    public ParcelUuid serviceUuid;
    /**
     * Null means the whole UUID must match.
     */
    public ParcelUuid serviceUuidMask;
    public ParcelUuid serviceDataUuid;
    /**
     * Must be a prefix of the service data stored for serviceDataUuid. Null only requires that
     * such data exists.
     */
    public byte[] serviceData;
    /**
     * The default of -1 turns the manufacturer check off; 0 or above makes that company's data
     * required.
     */
    public int manufacturerId = -1;
    public byte[] manufacturerData;
    /**
     * Needs at least as many bytes as manufacturerData, because it is read index by index.
     */
    public byte[] manufacturerDataMask;

    public String getDeviceAddress() {
        return deviceAddress;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public ParcelUuid getServiceUuid() {
        return serviceUuid;
    }

    public ParcelUuid getServiceUuidMask() {
        return serviceUuidMask;
    }

    public ParcelUuid getServiceDataUuid() {
        return serviceDataUuid;
    }

    public byte[] getServiceData() {
        return serviceData;
    }

    public int getManufacturerId() {
        return manufacturerId;
    }

    public byte[] getManufacturerData() {
        return manufacturerData;
    }

    public byte[] getManufacturerDataMask() {
        return manufacturerDataMask;
    }
}
