/*
 * Turns a decoded measurement into the ordered list of items shown for it. setData also records
 * the device and the user. It clears the list first, so calling it again rebuilds the list rather
 * than appending to it. The other setters add the data source and the configuration text, and
 * toString gathers everything for logging.
 */
package app.scale.receiver;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import app.scale.bean.ScaleMeasuredBean;
import com.qingniu.scale.model.BleScaleData;

/**
 * A finished measurement as the app sees it: the device, the user, where the data came from and
 * one {@link MeasureItem} per indicator the device shows. Weight is always shown, every other
 * indicator when the measurement gave it; a user scale (code 131) shows the body composition only
 * if it reports body fat, and water only if it reports water.
 */
public class ScaleEvent {
    private ScaleDevice device;
    private ScaleUser user;
    private int dataSource;
    private String configText;
    private final List<MeasureItem> items = new ArrayList<>();

    public void setData(ScaleDevice device, BleScaleData data, ScaleUser user) {
        this.device = device;
        this.user = user;
        items.clear();
        // Weight bypasses add, so it is listed even when it is 0.
        items.add(new MeasureItem("weight", data.getWeight()));
        add("bmi", data.getBmi());
        // Only code 131 counts as a user scale. A null device takes the same path as any other
        // scale, so every indicator present is shown.
        boolean userScale = device != null && device.getProtocolType() == 131;
        if (!userScale || device.isBodyFatEnabled()) {
            add("bodyfat", data.getBodyfat());
            add("subfat", data.getSubfat());
            add("visfat", data.getVisfat());
            // For a code 131 scale with body fat on but water off, water is passed as 0 and add
            // drops it, while body fat and the rest still appear.
            add("water", !userScale || device.isWaterEnabled() ? data.getWater() : 0);
            add("muscle", data.getMuscle());
            add("muscleMass", data.getMuscleMass());
            add("bone", data.getBone());
            add("lbm", data.getLbm());
            add("protein", data.getProtein());
            add("bmr", data.getBmr());
            add("bodyAge", data.getBodyAge());
            add("score", data.getScore());
        }
        add("heartRate", data.getHeartRate());
        add("heartIndex", data.getHeartIndex());
        add("height", data.getHeight());
    }

    /** An indicator the measurement did not give (zero) is not shown. */
    private void add(String name, double value) {
        // Negative values are dropped as well; for example, bodyfat -1 gives no item.
        if (value > 0) {
            items.add(new MeasureItem(name, value));
        }
    }

    public void setDataSource(int dataSource) {
        this.dataSource = dataSource;
    }

    /** Attaches the listener's configuration text to an eight-electrode measurement. */
    public void applyConfig(Context context, String configText, ScaleMeasuredBean measured) {
        this.configText = configText;
    }

    /**
     * Returns the live list, which the next setData clears and refills.
     */
    public List<MeasureItem> getItems() {
        return items;
    }

    @Override
    public String toString() {
        return "ScaleEvent{mac=" + (device == null ? null : device.getMac()) + ", user=" + user
                + ", source=" + dataSource + ", config=" + configText + ", items=" + items + "}";
    }
}
