/*
 * Mutable holder for one stored measurement read back from the scale. Separate setters fill the
 * data with its device, the user, the hasUser flag and the data source. Only toString reads these
 * fields.
 */
package app.scale.receiver;

import com.qingniu.scale.model.BleScaleData;

/**
 * A measurement stored on the scale and read back later, with the user the scale kept for it when
 * it has one.
 */
public class StoredRecord {
    private BleScaleData data;
    private ScaleDevice device;
    private ScaleUser user;
    private boolean hasUser;
    private int dataSource;

    public void setData(BleScaleData data, ScaleDevice device) {
        this.data = data;
        this.device = device;
    }

    public void setUser(ScaleUser user) {
        this.user = user;
    }

    public void setHasUser(boolean hasUser) {
        this.hasUser = hasUser;
    }

    public void setDataSource(int dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public String toString() {
        // Reports weight as 0 when no data was set, and the mac as null when there is no device.
        return "StoredRecord{mac=" + (device == null ? null : device.getMac()) + ", weight="
                + (data == null ? 0 : data.getWeight()) + ", hasUser=" + hasUser
                + ", user=" + user + ", source=" + dataSource + "}";
    }
}
