package app.scale.receiver;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import app.scale.bean.ScaleMeasuredBean;
import com.qingniu.scale.model.BleScaleData;

/**
 * A finished measurement as the app sees it: the device, the user, where the data came from and
 * one {@link MeasureItem} per indicator the device shows. Weight is always shown; BMI when it was
 * computed; the body composition when the scale measured impedance and, on a user scale (code
 * 131), only if it reports body fat (and water only if it reports water); heart rate when measured.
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
        items.add(new MeasureItem("weight", data.getWeight()));
        if (data.getBmi() > 0) {
            items.add(new MeasureItem("bmi", data.getBmi()));
        }
        boolean userScale = device != null && device.getProtocolType() == 131;
        if (data.getBodyfat() > 0 && (!userScale || device.isBodyFatEnabled())) {
            items.add(new MeasureItem("bodyfat", data.getBodyfat()));
            items.add(new MeasureItem("subfat", data.getSubfat()));
            items.add(new MeasureItem("visfat", data.getVisfat()));
            if (!userScale || device.isWaterEnabled()) {
                items.add(new MeasureItem("water", data.getWater()));
            }
            items.add(new MeasureItem("muscle", data.getMuscle()));
            items.add(new MeasureItem("muscleMass", data.getMuscleMass()));
            items.add(new MeasureItem("bone", data.getBone()));
            items.add(new MeasureItem("lbm", data.getLbm()));
            items.add(new MeasureItem("protein", data.getProtein()));
            items.add(new MeasureItem("bmr", data.getBmr()));
            items.add(new MeasureItem("bodyAge", data.getBodyAge()));
            items.add(new MeasureItem("score", data.getScore()));
        }
        if (data.getHeartRate() > 0) {
            items.add(new MeasureItem("heartRate", data.getHeartRate()));
            items.add(new MeasureItem("heartIndex", data.getHeartIndex()));
        }
        if (data.getHeight() > 0) {
            items.add(new MeasureItem("height", data.getHeight()));
        }
    }

    public void setDataSource(int dataSource) {
        this.dataSource = dataSource;
    }

    /** Attaches the listener's configuration text to an eight-electrode measurement. */
    public void applyConfig(Context context, String configText, ScaleMeasuredBean measured) {
        this.configText = configText;
    }

    public List<MeasureItem> getItems() {
        return items;
    }

    @Override
    public String toString() {
        return "ScaleEvent{mac=" + (device == null ? null : device.getMac()) + ", user=" + user
                + ", source=" + dataSource + ", config=" + configText + ", items=" + items + "}";
    }
}
