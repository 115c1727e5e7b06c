/*
 * Receives scale broadcasts and forwards them to a DeviceEventListener, matching each one to a
 * device by the MAC address carried in the intent. The constructor and setDevice fill a
 * MAC-to-device map, and the constructor and setUser set the user. Together these gate all
 * handling: with no device or no user, every broadcast is dropped. onReceive switches on the
 * intent action and looks up the sending device. It then calls the listener method for that
 * action: measurement event, battery level, live weight, stored records, height failure or a
 * status code. Broadcasts from MACs that are not in the map never reach the listener.
 */
package app.scale.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.callback.ConfigListener;
import app.callback.DeviceEventListener;
import app.callback.SettingsListener;
import app.scale.bean.ScaleMeasuredBean;
import app.scale.bean.UserInfo;
import common.log.Logger;
import com.qingniu.scale.model.BleScaleData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class DataEventReceiver extends BroadcastReceiver {

    /**
     * Keyed by ScaleDevice.getMac(). A second device with the same MAC replaces the first, while
     * different MACs accumulate, so one receiver can serve several scales.
     */
    public Map<String, ScaleDevice> devices = new HashMap<>();
    /**
     * Applied to every real-time measurement event; stored records build their own ScaleUser from
     * each record's user info instead.
     */
    public ScaleUser user;
    /**
     * May be null; every branch still logs but skips the listener call.
     */
    public DeviceEventListener callback;

    /**
     * A null device leaves the map empty, so onReceive ignores every broadcast until setDevice
     * supplies one.
     */
    public DataEventReceiver(ScaleDevice device, ScaleUser user, DeviceEventListener callback) {
        if (device != null) {
            this.devices.put(device.getMac(), device);
        }
        this.user = user;
        this.callback = callback;
    }

    /**
     * Adds to the map rather than replacing it and ignores null, so there is no way here to
     * unregister a device.
     */
    public void setDevice(ScaleDevice device) {
        if (device != null) {
            devices.put(device.getMac(), device);
        }
    }

    public void setUser(ScaleUser user) {
        this.user = user;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;

        // Both guards run before the action is read, so even connection-state broadcasts are
        // discarded until a device and a user are set.
        if (devices.isEmpty()) {
            Logger.debug("DataEventReceiver", "当前绑定的设备为null");
            return;
        }
        if (user == null) {
            Logger.debug("DataEventReceiver", "当前绑定的用户为null");
            return;
        }
        String action = intent.getAction();
        switch (action) {
            case "com.qingniu.scale.constant.BROADCAST_GET_REAL_TIME_DATA": {
                ScaleMeasuredBean data = intent.getParcelableExtra("com.qingniu.scale.constant.EXTRA_MEASURED_DATA");
                String mac = intent.getStringExtra("com.qingniu.ble.EXTRA_DEVICE_ADDRESS");
                // A missing bean, missing scale data or missing MAC ends handling quietly, without
                // a log entry.
                BleScaleData bleScaleData = data == null ? null : data.getData();
                if (bleScaleData == null || mac == null) return;
                if (devices.get(mac) == null) {
                    Logger.debug("DataEventReceiver", "获取数据的当前设备和传递绑定的设备不同:" + mac + ";mCurDevice:" + devices.get(mac));
                    return;
                }
                ScaleEvent scaleToolEvent = new ScaleEvent();
                scaleToolEvent.setData(devices.get(mac), bleScaleData, user);
                scaleToolEvent.setDataSource(data.getDataSource());
                Logger.debug("DataEventReceiver", "获取到实时数据");
                ScaleDevice device = devices.get(mac);
                if (callback != null) {
                    // 八电极数据且用户编号为 0xAA 时附加配置文本
                    if (device != null && device.isExtendFlag() && bleScaleData.isEightData()) {
                        if (data.getUser().getUserIndex() == 0xAA) {
                            // ConfigListener is checked first, so a listener implementing both
                            // interfaces uses buildConfigText. A listener implementing neither
                            // yields an empty string, which is still passed to applyConfig.
                            String configText = callback instanceof ConfigListener ? ((ConfigListener) callback).buildConfigText(device, user) : callback instanceof SettingsListener ? ((SettingsListener) callback).resolveSetting(device, user) : "";
                            scaleToolEvent.applyConfig(context, configText, data);
                        }
                    }
                    Logger.debug("DataEventReceiver", "准备发送数据 mac: " + mac);
                    callback.onInfoChanged(device, scaleToolEvent);
                }
                // The items are logged whether or not a listener exists, after any onInfoChanged
                // call has returned.
                List<MeasureItem> items = scaleToolEvent.getItems();
                for (MeasureItem item : items) {
                    Logger.debug("DataEventReceiver", "获取到测量完成数据 " + item.getName() + "  " + item.getValue());
                }
            }
            break;
            case "com.qingniu.scale.constant.BROADCAST_GET_BATTERY_DATA": {
                // A missing extra reads as 0, and a level of 0 is treated as absent: no callback
                // and no log.
                int batteryLevel = intent.getIntExtra("com.qingniu.scale.constant.EXTRA_BATTERY_DATA", 0);
                String mac = intent.getStringExtra("com.qingniu.ble.EXTRA_DEVICE_ADDRESS");
                if (batteryLevel != 0) {
                    if (callback != null && devices.get(mac) != null) {
                        callback.onCodeChanged(devices.get(mac), batteryLevel);
                    }
                    Logger.info("DataEventReceiver", "获取到电量：" + batteryLevel);
                }
            }
            break;
            case "com.qingniu.scale.constant.BROADCAST_GET_REAL_TIME_WEIGHT": {
                // Unlike battery, a weight of 0.0, which is also the default when the extra is
                // missing, is still forwarded.
                double weight = intent.getDoubleExtra("com.qingniu.scale.constant.EXTRA_WEIGHT", 0.0);
                String mac = intent.getStringExtra("com.qingniu.ble.EXTRA_DEVICE_ADDRESS");
                if (callback != null && devices.get(mac) != null) {
                    callback.onWeightChanged(devices.get(mac), weight);
                }
                Logger.info("DataEventReceiver", "获取到实际体重：" + weight);
            }
            break;

            case "com.qingniu.scale.constant.BROADCAST_GET_STORE_DATA": {
                //获取秤存储数据
                @SuppressWarnings("unchecked")
                List<ScaleMeasuredBean> list = intent.getParcelableArrayListExtra("com.qingniu.scale.constant.EXTRA_STORE_DATAS");
                String mac = intent.getStringExtra("com.qingniu.ble.EXTRA_DEVICE_ADDRESS");
                // The device check comes before the empty-list check, so an unknown MAC is logged
                // even when no records arrived.
                if (devices.get(mac) == null) {
                    Logger.debug("DataEventReceiver", "获取存储数据的当前设备和传递绑定的设备不同:" + mac + ";mCurDevice:" + devices.get(mac));
                    return;
                }
                if (list == null || list.isEmpty()) return;
                try {
                    final String model = devices.get(mac).getModeId();
                    // Only the first record's method is consulted. The checks below apply only
                    // when both the device's model id and this method appear in the two lists that
                    // follow.
                    int method = list.get(0).getData().getMethod();
                    List<String> listModel = new ArrayList<String>() {
                        {
                            add("04E4");
                            add("04B9");
                            add("0509");
                        }
                    };
                    List<Integer> listMethod = new ArrayList<Integer>() {
                        {
                            add(12);
                            add(13);
                            add(30);
                        }
                    };

                    if (listModel.contains(model) && listMethod.contains(method)) {
                        boolean isOrderByTimeDesc = true;
                        // Requires measure times to be strictly descending. For times 300, 200,
                        // 200, the pair at j = 2 compares 200 > 200, which is false, so onReceive
                        // returns and onUsersChanged is never called for this broadcast. A
                        // single-record list passes because j = 0 skips the comparison.
                        for (int j = 0; j < list.size(); j++) {
                            if (j - 1 >= 0) {
                                isOrderByTimeDesc = list.get(j - 1).getData().getMeasureTime().getTime() > list.get(j).getData().getMeasureTime().getTime();
                            }
                            if (!isOrderByTimeDesc) {
                                return;
                            }
                        }
                        // 移除测量时间早于20天前的数据
                        long nowTime = System.currentTimeMillis();
                        Iterator<ScaleMeasuredBean> iterator = list.iterator();
                        while (iterator.hasNext()) {
                            ScaleMeasuredBean bean = iterator.next();
                            long time = bean.getData().getMeasureTime().getTime();
                            // 20 * 86400000 is 1,728,000,000 ms, below Integer.MAX_VALUE, so the
                            // int product does not overflow before it is compared with the long
                            // difference.
                            if (nowTime - time > 20 * 86400000) {
                                iterator.remove();
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any exception above, such as a record with null data or null measure time,
                    // is only logged. Processing continues with the list in whatever state the
                    // block left it.
                    Logger.debug("DataEventReceiver", "兼容处理出错: " + e);
                }

                CopyOnWriteArrayList<ScaleMeasuredBean> storeList = new CopyOnWriteArrayList<>();
                storeList.addAll(list);
                CopyOnWriteArrayList<StoredRecord> scaleToolStoreDataList = new CopyOnWriteArrayList<>();
                // Iterates a copy of the list; null beans and beans without scale data are skipped
                // rather than forwarded.
                for (ScaleMeasuredBean storeData : storeList) {
                    if (storeData == null || storeData.getData() == null) {
                        continue;
                    }
                    StoredRecord scaleToolStoreData = new StoredRecord();
                    if (storeData.getDataSource() == 1 || storeData.getDataSource() == 2) {

                        // Source 2 compares against 0xF0 and source 1 against 0xFF. For example,
                        // source 2 with user index 3 attaches a user, while index 0 or 0xF0 does
                        // not. Records from other sources never carry a user.
                        int id = storeData.getDataSource() == 2 ? 0xF0 : 0xFF;
                        UserInfo storedUserInfo = storeData.getUser();
                        // 用户编号大于0且不等于该来源对应的编号时，附带用户信息
                        if (storedUserInfo.getUserIndex() > 0 && storedUserInfo.getUserIndex() != id) {
                            // This local shadows the user field, so the receiver's bound user is
                            // left untouched.
                            ScaleUser user = new ScaleUser();
                            user.setUserInfo(storedUserInfo);
                            scaleToolStoreData.setUser(user);
                            scaleToolStoreData.setHasUser(true);
                        }
                    }
                    scaleToolStoreData.setData(storeData.getData(), devices.get(mac));
                    scaleToolStoreData.setDataSource(storeData.getDataSource());//记录数据来源
                    scaleToolStoreDataList.add(scaleToolStoreData);
                }
                // All converted records, with or without an attached user, go out in one
                // onUsersChanged call. If the age filter removed everything, the call still
                // happens with an empty list.
                if (callback != null) {
                    callback.onUsersChanged(devices.get(mac), scaleToolStoreDataList);
                }
                Logger.info("DataEventReceiver", "获取到存储数据");
            }
            break;

            case "com.qingniu.heightscale.ACTION_MEASURE_HEIGHT_FAIL": {
                String mac = intent.getStringExtra("com.qingniu.ble.EXTRA_DEVICE_ADDRESS");
                if (callback != null && devices.get(mac) != null) {
                    // Height failure is reported as code 14 through onUnitChanged, the same method
                    // the connection states use.
                    callback.onUnitChanged(devices.get(mac),14);

                }
                Logger.info("DataEventReceiver", "身高一体机测量失败");
            }
            break;

            case "com.qingniu.ble.BROADCAST_CONNECTION_STATE":
                int connectStatus = intent.getIntExtra("com.qingniu.ble.EXTRA_CONNECTION_STATE", 0);
                String mac = intent.getStringExtra("com.qingniu.ble.EXTRA_DEVICE_ADDRESS");
                // 将连接状态码转换为回调的状态码
                switch (connectStatus) {
                    // States 5 to 9 are forwarded unchanged; 20 becomes 10, 22 and 34 become 11,
                    // and 21 and 35 become 12. Any other value, including the default 0 for a
                    // missing extra, is ignored without a log.
                    case 5:
                        if (callback != null && devices.get(mac) != null) {
                            callback.onUnitChanged(devices.get(mac),5);
                        }
                        Logger.info("DataEventReceiver", "蓝牙秤开始测量数据");
                        break;
                    case 6:
                        if (callback != null && devices.get(mac) != null) {
                            callback.onUnitChanged(devices.get(mac),6);
                        }
                        Logger.info("DataEventReceiver", "蓝牙秤正在测试实时体重");
                        break;
                    case 7:
                        if (callback != null && devices.get(mac) != null) {
                            callback.onUnitChanged(devices.get(mac),7);
                        }
                        Logger.info("DataEventReceiver", "蓝牙秤正在测试生物阻抗");
                        break;
                    case 8:
                        if (callback != null && devices.get(mac) != null) {
                            callback.onUnitChanged(devices.get(mac),8);
                        }
                        Logger.info("DataEventReceiver", "蓝牙秤正在测试心率");
                        break;
                    case 9:
                        if (callback != null && devices.get(mac) != null) {
                            callback.onUnitChanged(devices.get(mac),9);
                        }
                        Logger.info("DataEventReceiver", "蓝牙秤测量完成");
                        break;
                    case 21:
                    case 35:
                        if (callback != null && devices.get(mac) != null) {
                            callback.onUnitChanged(devices.get(mac),12);
                        }
                        Logger.info("DataEventReceiver", "蓝牙秤设置WIFI失败");
                        break;
                    case 22:
                    case 34:
                        if (callback != null && devices.get(mac) != null) {
                            callback.onUnitChanged(devices.get(mac),11);
                        }
                        Logger.info("DataEventReceiver", "蓝牙秤设置WIFI成功");
                        break;
                    case 20:
                        if (callback != null && devices.get(mac) != null) {
                            callback.onUnitChanged(devices.get(mac),10);
                        }
                        Logger.info("DataEventReceiver", "蓝牙秤正在设置WIFI");
                        break;
                    default:
                        break;
                }
                break;

        }
    }

}
