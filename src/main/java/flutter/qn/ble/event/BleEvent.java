/*
 * Collects the optional fields of one event and turns them into the nested map sent over the event
 * channel. Each constructor sets the type plus one kind of payload, and toData includes only the
 * fields that were set.
 */
package flutter.qn.ble.event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.scale.receiver.MeasureItem;
import app.scale.receiver.ScaleDevice;
import app.scale.receiver.ScaleEvent;

/**
 * One event for the Flutter side: its type and, where it has them, the device, a code, an SN, a
 * weight or a measurement. {@link #toData()} gives the map sent over the event channel.
 */
public class BleEvent {
    private final String type;
    private ScaleDevice device;
    /**
     * Boxed Integer and Double, so an unset value stays null and is left out of the map, while a
     * real code or weight of 0 is still sent.
     */
    private Integer code;
    private String sn;
    private Double weight;
    private ScaleEvent scaleEvent;

    public BleEvent(String type) {
        this.type = type;
    }

    public BleEvent(String type, int code) {
        this(type);
        this.code = code;
    }

    public BleEvent(String type, ScaleDevice device) {
        this(type);
        this.device = device;
    }

    public BleEvent(String type, ScaleDevice device, int code) {
        this(type, device);
        this.code = code;
    }

    public BleEvent(String type, ScaleDevice device, String sn) {
        this(type, device);
        this.sn = sn;
    }

    public BleEvent(String type, ScaleDevice device, double weight) {
        this(type, device);
        this.weight = weight;
    }

    /**
     * Holds the event object; its items are read only when toData runs.
     */
    public BleEvent(String type, ScaleDevice device, ScaleEvent scaleEvent) {
        this(type, device);
        this.scaleEvent = scaleEvent;
    }

    /**
     * Builds a new map on every call, so changes made to a returned map do not affect the event.
     */
    public Map<String, Object> toData() {
        Map<String, Object> data = new HashMap<>();
        data.put("type", type);
        // The device sub-map is present only when a device was given; the Dart side must handle
        // events without one.
        if (device != null) {
            Map<String, Object> deviceMap = new HashMap<>();
            deviceMap.put("mac", device.getMac());
            deviceMap.put("name", device.getName());
            deviceMap.put("type", device.getMaxWeight());
            deviceMap.put("modelId", device.getModeId());
            deviceMap.put("bluetoothName", device.getBluetoothName());
            data.put("device", deviceMap);
        }
        if (code != null) {
            data.put("code", code);
        }
        if (sn != null) {
            data.put("sn", sn);
        }
        if (weight != null) {
            data.put("weight", weight);
        }
        if (scaleEvent != null) {
            List<Map<String, Object>> items = new ArrayList<>();
            // Each measured item becomes a map with "name" and "value" keys, kept in the order
            // getItems returns them, under the "data" key.
            for (MeasureItem item : scaleEvent.getItems()) {
                Map<String, Object> itemMap = new HashMap<>();
                itemMap.put("name", item.getName());
                itemMap.put("value", item.getValue());
                items.add(itemMap);
            }
            data.put("data", items);
        }
        return data;
    }

    @Override
    public String toString() {
        // Builds the full map each time it runs.
        return toData().toString();
    }
}
