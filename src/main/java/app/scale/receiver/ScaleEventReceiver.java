/*
 * Turns scale broadcasts into listener calls for the devices and the user this receiver holds. The
 * constructor, setDevice and setUser fill boundDevices and boundUser, and onReceive reads both on
 * every broadcast. It drops the broadcast unless at least one device and a user are set, then
 * branches on the intent action. It looks up the device by the address extra and reports the
 * outcome to callback as a numeric event code, or through ConfigListener or SettingsListener
 * methods when callback implements them. Broadcasts for addresses not in the map are still logged
 * but reach no listener.
 */
package app.scale.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import common.log.Logger;
import sdk.scale.device.wsp.model.result.DeleteUserResult;
import sdk.scale.device.wsp.model.result.RegisterUserResult;
import sdk.scale.device.wsp.model.result.UserAccessResult;
import sdk.scale.device.wsp.model.result.UserDeleteResult;
import app.callback.ConfigListener;
import app.callback.DeviceEventListener;
import app.callback.SettingsListener;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds no registration logic of its own, so it receives nothing until code elsewhere registers it
 * with a matching filter for the actions handled in onReceive.
 */
public class ScaleEventReceiver extends BroadcastReceiver {
    // 以mac地址为key的已绑定设备
    public Map<String, ScaleDevice> boundDevices = new HashMap<>();
    /**
     * Replaced by setUser, and changed in place by a successful registration, which stores the
     * index returned by the scale before handing this object to the listener.
     */
    public ScaleUser boundUser;
    /**
     * May be null; every branch checks it, so broadcasts are then only logged.
     */
    public DeviceEventListener callback;
    /**
     * @param device 需要处理数据(广播)的device
     * @param user   操作的用户
     */
    public ScaleEventReceiver(ScaleDevice device, ScaleUser user, DeviceEventListener listener) {
        // A null device leaves the map empty. onReceive then ignores every broadcast until
        // setDevice adds one.
        if (device != null) {
            boundDevices.put(device.getMac(), device);
        }
        boundUser = user;
        callback = listener;
    }

    /**
     * 提供切换操作秤的方法
     *
     * @param device 需要切换的device
     */
    public void setDevice(ScaleDevice device) {
        // Adds rather than replaces, so earlier devices keep receiving events; a device whose
        // address is already present overwrites the old entry, and null is ignored.
        if (device != null) {
            boundDevices.put(device.getMac(), device);
        }
    }

    /**
     * 提供切换操作用户的方法
     */
    public void setUser(ScaleUser user) {
        // Unlike setDevice, null is accepted and stored, which makes onReceive drop every
        // broadcast until a user is set again.
        boundUser = user;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent ends handling before any field is read.
        if (intent == null) return;
        //设备为null的时候
        if (boundDevices.isEmpty()) {
            // With no device the address lookups below could never match, so the broadcast is
            // dropped early.
            Logger.debug("ScaleEventReceiver", "当前绑定的设备为null");
            return;
        }
        //判断用户是否为空
        if (boundUser == null) {
            // Required even by branches that never touch the user, so every action waits until a
            // user is set.
            Logger.debug("ScaleEventReceiver", "当前绑定的用户为null");
            return;
        }
        // Actions not listed fall through the switch with no effect.
        switch (intent.getAction()) {
            case "com.qingniu.ble.BROADCAST_CONNECTION_STATE":
                // A missing state extra reads as 0, which matches none of the cases below, so the
                // broadcast is ignored.
                int extraConnectionState = intent.getIntExtra("com.qingniu.ble.EXTRA_CONNECTION_STATE", 0);
                String macConnectionState = intent.getStringExtra("com.qingniu.ble.EXTRA_DEVICE_ADDRESS");
                // Only the three Wi-Fi setup states are handled: 20 reports event 1, 22 reports 2
                // and 21 reports 3; other states are dropped.
                switch (extraConnectionState) {
                    //设置wifi连接中
                    case 20:
                        if (callback != null && boundDevices.get(macConnectionState) != null) {
                            callback.onDeviceEvent(boundDevices.get(macConnectionState), 1);
                        }
                        Logger.debug("ScaleEventReceiver", "蓝牙秤正在设置WIFI");
                        break;
                    //设置wifi连接成功
                    case 22:
                        if (callback != null && boundDevices.get(macConnectionState) != null) {
                            callback.onDeviceEvent(boundDevices.get(macConnectionState), 2);
                        }
                        Logger.debug("ScaleEventReceiver", "蓝牙秤设置WIFI成功");
                        break;
                    //设置wifi连接失败
                    case 21:
                        if (callback != null && boundDevices.get(macConnectionState) != null) {
                            callback.onDeviceEvent(boundDevices.get(macConnectionState), 3);
                        }
                        Logger.debug("ScaleEventReceiver", "蓝牙秤设置WIFI失败");
                        break;
                }
                break;
            //公版SDK蓝牙秤获取SN
            case "com.qingniu.scale.constant.BROADCAST_GET_SN":
                // The SN string is passed as is and may be null when the extra is absent.
                String macGetSn = intent.getStringExtra("com.qingniu.ble.EXTRA_DEVICE_ADDRESS");
                String sn = intent.getStringExtra("com.qingniu.scale.constant.EXTRA_GET_SN");
                if (callback != null && boundDevices.get(macGetSn) != null) {
                    callback.onNameChanged(boundDevices.get(macGetSn), sn);
                }
                Logger.info("ScaleEventReceiver", "公版蓝牙秤获取SN结果: " + sn);
                break;
            //WSP秤同步地理位置结果
            case "com.qingniu.scale.constant.BROADCAST_GET_WSP_BOW_LOCATION":
                String macGetWspBow = intent.getStringExtra("com.qingniu.ble.EXTRA_DEVICE_ADDRESS");
                // A missing extra reads as false and so is reported as failure.
                boolean isSuccessWspBow = intent.getBooleanExtra("com.qingniu.scale.constant.EXTRA_WSP_BOW_LOCATION", false);
                if (callback != null && boundDevices.get(macGetWspBow) != null) {
                    // Only a ConfigListener receives this result; a plain DeviceEventListener gets
                    // nothing, though the result is still logged.
                    if (callback instanceof ConfigListener) {
                        ((ConfigListener) callback).onToggleChanged(boundDevices.get(macGetWspBow), isSuccessWspBow);
                    }
                }
                Logger.info("ScaleEventReceiver", "WSP秤同步地理位置结果: " + isSuccessWspBow);
                break;
            //WSP秤获取sn
            case "com.qingniu.scale.constant.BROADCAST_GET_WSP_BOW_SN":
                String macWspBowSn = intent.getStringExtra("com.qingniu.ble.EXTRA_DEVICE_ADDRESS");
                // Forwarded through onTitleChanged, not onNameChanged as in the generic SN branch
                // above, and only to a ConfigListener.
                String snBow = intent.getStringExtra("com.qingniu.scale.constant.EXTRA_GET_WSP_BOW_SN");
                if (callback != null && boundDevices.get(macWspBowSn) != null) {
                    if (callback instanceof ConfigListener) {
                        ((ConfigListener) callback).onTitleChanged(boundDevices.get(macWspBowSn), snBow);
                    }

                }
                Logger.info("ScaleEventReceiver", "WSP秤获取SN结果: " + snBow);
                break;
            //设置配置去啊能参数的返回
            case "com.qingniu.scale.constant.BROADCAST_SET_USER_SCALE_CONFIG_RESULT":
                String set_user_scale_config_mac = intent.getStringExtra("com.qingniu.ble.EXTRA_DEVICE_ADDRESS");
                boolean set_user_scale_config_result = intent.getBooleanExtra("com.qingniu.scale.constant.EXTRA_SET_USER_SCALE_CONFIG_RESULT", false);
                // Reports 14 on success and 15 on failure; a missing result extra counts as
                // failure.
                if (callback != null && boundDevices.get(set_user_scale_config_mac) != null) {
                    if (set_user_scale_config_result) {
                        callback.onDeviceEvent(boundDevices.get(set_user_scale_config_mac), 14);
                    } else {
                        callback.onDeviceEvent(boundDevices.get(set_user_scale_config_mac), 15);
                    }
                }
                break;
            //添加用户的返回
            case "com.qingniu.scale.constant.BROADCAST_VA_USER_REGISTER_DATA":
            // Two actions share one handler because both carry their result under the same extra
            // key.
            case "com.qingniu.scale.constant.BROADCAST_GET_USER_REGISTER_DATA":
                String macUserRegister = intent.getStringExtra("com.qingniu.ble.EXTRA_DEVICE_ADDRESS");
                RegisterUserResult userRegisterResult = intent.getParcelableExtra("com.qingniu.scale.constant.EXTRA_USER_REGISTER_DATA");
                // Returning here skips the log line below; nothing follows the switch, so it ends
                // handling just like break.
                if (userRegisterResult == null) {
                    Logger.debug("ScaleEventReceiver", "用户管理秤注册用户结果: userRegisterResult对象为null");
                    return;
                }
                // Event 4 or 5 is always sent first, so listeners see the result code before any
                // user update.
                if (callback != null && boundDevices.get(macUserRegister) != null) {
                    if (userRegisterResult.isSuccess()) {
                        callback.onDeviceEvent(boundDevices.get(macUserRegister), 4);
                    } else {
                        callback.onDeviceEvent(boundDevices.get(macUserRegister), 5);
                    }
                    // ConfigListener is tested first, so a callback implementing both interfaces
                    // gets only onConfigChanged.
                    if (callback instanceof ConfigListener){
                        if (userRegisterResult.isSuccess()&&boundDevices!=null&&boundUser!=null){
                            // Mutates the shared boundUser, so the new index persists for later
                            // calls until setUser replaces the object.
                            boundUser.setIndex(userRegisterResult.getIndex());
                            ((ConfigListener) callback).onConfigChanged(boundDevices.get(macUserRegister),boundUser);
                        }
                    }else if (callback instanceof SettingsListener){
                        if (userRegisterResult.isSuccess()&&boundDevices!=null&&boundUser!=null){
                            boundUser.setIndex(userRegisterResult.getIndex());
                            ((SettingsListener) callback).onSettingChanged(boundDevices.get(macUserRegister),boundUser);
                        }
                    }
                }
                Logger.info("ScaleEventReceiver", "用户管理秤注册用户结果: " + userRegisterResult.isSuccess());
                break;
            //判断用户是否存在的返回
            case "com.qingniu.scale.constant.BROADCAST_GET_USER_VISIT_DATA":
            // Event 6 only when getResult returns exactly 1; any other value, for example 0 or 2,
            // reports 7.
            case "com.qingniu.scale.constant.BROADCAST_VA_USER_VISIT_DATA":
                UserAccessResult userVisitResult = intent.getParcelableExtra("com.qingniu.scale.constant.EXTRA_USER_VISIT_DATA");
                String macUserVisit = intent.getStringExtra("com.qingniu.ble.EXTRA_DEVICE_ADDRESS");
                if (userVisitResult == null) {
                    Logger.debug("ScaleEventReceiver", "用户管理秤访问用户结果: userVisitResult 对象为null");
                    return;
                }
                if (callback != null && boundDevices.get(macUserVisit) != null) {
                    if (userVisitResult.getResult() == 1) {
                        callback.onDeviceEvent(boundDevices.get(macUserVisit),6);
                    } else {
                        callback.onDeviceEvent(boundDevices.get(macUserVisit),7);
                    }
                }
                Logger.debug("ScaleEventReceiver", "用户管理秤用户访问结果: " + userVisitResult.getResult());
                break;
            //删除用户的返回
            case "com.qingniu.scale.constant.BROADCAST_GET_USER_DEFINED_DELETE_DATA":
            // Both actions read the same extra; success reports 8 and failure 9.
            case "com.qingniu.scale.constant.BROADCAST_VA_USER_DELETE_DATA":
                String macUserDefinedDelete = intent.getStringExtra("com.qingniu.ble.EXTRA_DEVICE_ADDRESS");
                DeleteUserResult userDefinedDelete = intent.getParcelableExtra("com.qingniu.scale.constant.EXTRA_USER_DEFINED_DELETE_DATA");
                if (userDefinedDelete == null) {
                    Logger.debug("ScaleEventReceiver", "用户管理秤自定义删除用户结果: UserDefinedDeleteResult 对象为null");
                    return;
                }
                if (callback != null && boundDevices.get(macUserDefinedDelete) != null) {
                    if (userDefinedDelete.isSuccess()) {
                        callback.onDeviceEvent(boundDevices.get(macUserDefinedDelete), 8);
                    } else {
                        callback.onDeviceEvent(boundDevices.get(macUserDefinedDelete), 9);
                    }
                }
                Logger.debug("ScaleEventReceiver", "用户管理秤自定义删除用户结果: " + userDefinedDelete.isSuccess());
                break;
            //WSP秤删除用户的返回
            case "com.qingniu.scale.constant.BROADCAST_GET_USER_DELETE_DATA":
                // Shares codes 8 and 9 with the delete branch above, so a listener cannot tell the
                // two kinds of deletion apart by code; success here means getResult equals 1.
                UserDeleteResult userDeleteResult = intent.getParcelableExtra("com.qingniu.scale.constant.EXTRA_USER_DELETE_DATA");
                String macUserDelete = intent.getStringExtra("com.qingniu.ble.EXTRA_DEVICE_ADDRESS");
                if (userDeleteResult == null) {
                    Logger.debug("ScaleEventReceiver", "WSP秤删除用户结果: UserDeleteResult 对象为null");
                    return;
                }
                if (callback != null && boundDevices.get(macUserDelete) != null) {
                    if (userDeleteResult.getResult() == 1) {
                        callback.onDeviceEvent(boundDevices.get(macUserDelete), 8);
                    } else {
                        callback.onDeviceEvent(boundDevices.get(macUserDelete), 9);
                    }
                }
                Logger.debug("ScaleEventReceiver", "WSP秤删除用户结果: " + userDeleteResult.getResult());
                break;
            //同步用户的返回
            case "com.qingniu.scale.constant.BROADCAST_ON_SYNC_USER_INFO_COMPLETE":
                String macOnSyncUserInfoComplete = intent.getStringExtra("com.qingniu.ble.EXTRA_DEVICE_ADDRESS");
                // Reports 10 on success and 11 otherwise; a missing extra counts as failure.
                boolean isSuccess = intent.getBooleanExtra("com.qingniu.scale.constant.EXTRA_ON_SYNC_USER_RESULT", false);
                if (callback != null && boundDevices.get(macOnSyncUserInfoComplete) != null) {
                    if (isSuccess) {
                        callback.onDeviceEvent(boundDevices.get(macOnSyncUserInfoComplete),10);
                    } else {
                        callback.onDeviceEvent(boundDevices.get(macOnSyncUserInfoComplete),11);
                    }
                }
                break;
            //修改用户参数的返回
            case "com.qingniu.scale.constant.BROADCAST_UPDATE_IDENTIFY_WEIGHT_RESULT":
                String macUpdateIdentifyWeightResult = intent.getStringExtra("com.qingniu.ble.EXTRA_DEVICE_ADDRESS");
                // Reports 12 when the extra is true and 13 when it is false or absent.
                boolean isIdentify = intent.getBooleanExtra("com.qingniu.scale.constant.EXTRA_UPDATE_IDENTIFY_WEIGHT", false);
                if (callback != null && boundDevices.get(macUpdateIdentifyWeightResult) != null) {
                    if (isIdentify) {
                        callback.onDeviceEvent(boundDevices.get(macUpdateIdentifyWeightResult),12);
                    } else {
                        callback.onDeviceEvent(boundDevices.get(macUpdateIdentifyWeightResult),13);
                    }
                }
                break;
            //WSP秤重置的返回
            case "com.qingniu.scale.constant.BROADCAST_GET_WSP_RESET_RESULT":
                String reset_mac = intent.getStringExtra("com.qingniu.ble.EXTRA_DEVICE_ADDRESS");
                // A missing extra reads as false and is passed on as a failed reset.
                boolean reset_result = intent.getBooleanExtra("com.qingniu.scale.constant.EXTRA_GET_WSP_RESET_RESULT", false);
                if (callback != null && boundDevices.get(reset_mac) != null) {
                    // As with the location and WSP SN branches, only a ConfigListener is told the
                    // result, and this branch writes no log line.
                    if (callback instanceof ConfigListener) {
                        ((ConfigListener) callback).onFlagChanged(boundDevices.get(reset_mac),reset_result);
                    }
                }
                break;

        }
    }
}
