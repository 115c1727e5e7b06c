/*
 * Exposes a singleton entry point for a Bluetooth scale SDK: initialising it from an encoded
 * configuration file, scanning for devices, connecting user-management scales, building users and
 * disconnecting. initSdk starts an InitTask that reads and decodes the file, checks the appId and
 * package name against it, and may refresh the file from a server; notifyVerifyResult then sets
 * the static sdkInitialized flag. Most other public methods refuse to act until that flag is true.
 * Devices, users and listeners are held in fields shared across calls and passed to broadcast
 * receivers registered with LocalBroadcastManager. Every outcome, success included, is reported
 * through ErrorCallback.onFailure with a ResultCode.
 */
package app.scale.receiver;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.yl.pack.YLPacker;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.config.ComputeUtil;
import app.config.SdkConfig;
import app.receiver.BleEventReceiver;
import app.receiver.BluetoothStateReceiver;
import app.receiver.ScanReceiver;
import app.bluetooth.scan.PrefStore;
import app.bluetooth.scan.SyncConfig;
import app.bluetooth.scan.SyncManager;
import app.bluetooth.util.BleChecker;
import common.log.Logger;
import app.callback.DeviceCallback;
import app.callback.DeviceEventListener;
import app.callback.ErrorCallback;
import app.callback.ProtocolCallback;
import app.constant.AreaType;
import app.constant.BodyGoal;
import app.constant.BodyShape;
import app.constant.ResultCode;
import app.data.DecodedFileData;
import app.flags.FlagCodes;
import app.gatt.ScaleFoodManager;
import app.gatt.ScaleLauncher;
import app.scale.bean.CustomConfig;
import app.scale.bean.OtaInfo;
import app.scale.bean.UserInfo;
import app.scale.bean.WifiInfo;
import app.scale.config.ConfigManager;
import app.scale.config.UserListCache;
import app.scale.va.ScaleVaManager;
import sdk.scale.device.wsp.model.request.UserDeleteItem;
import scale.ble.UserScaleManager;
import app.service.ServiceManager;
import app.util.AlgorithmMatcher;
import app.util.AsyncTaskBase;
import app.util.CacheStore;
import app.util.DateUtil;
import app.util.FileConstants;
import app.util.FileParser;
import app.util.FileStore;
import app.util.ServerClient;
import ble.broadcast.AdvertiseManager;
import ble.broadcast.ScaleBroadcastHelper;
import scale.ble.protocol.ProtocolSession;

/**
 * Holds all SDK state in instance fields plus two static fields, sdkInitialized and lastResult,
 * which every instance shares. Obtain it through getInstance so that one instance backs every
 * call.
 */
public class BleApi {

    /**
     * Log tag passed to every Logger call in this class.
     */
    private static final String TAG = "QNBleApi-qnsdkX-2.7.12";
    /**
     * SDK是否初始化
     */
    public static boolean sdkInitialized;
    /**
     * 上一次的返回结果，也可以通过接口方法的callback返回
     */
    public static ResultCode lastResult = ResultCode.ERROR_NOT_INIT_SDK;
    /**
     * 允许初始化的包名
     */
    public List<String> allowedPackages = new ArrayList<>();
    /**
     * Always the application context, taken in the constructor, so the singleton does not keep an
     * Activity alive.
     */
    public Context appContext;
    /**
     * Call back the main thread processing message
     */
    public ContextHandler handler;
    /**
     * sdk校验结果处理回调
     */
    public ErrorCallback initCallback;
    /**
     * 用于缓存初始化文件下载时间
     */
    public CacheStore cacheStore;
    /**
     * 当前蓝牙连接过的蓝牙设备
     */
    public ScaleDevice connectedDevice;
    /**
     * 用于检测蓝牙状态的receiver
     */
    public BluetoothStateReceiver bluetoothStateReceiver;
    /**
     * 连接状态广播接收者
     */
    public BleEventReceiver connectionStateReceiver;
    /**
     * OTA事件接收者
     */
    public StubReceiver otaReceiver;
    /**
     * 扫描蓝牙设备监听回调
     */
    public ProtocolCallback discoveryListener;
    /**
     * 扫描蓝牙设备结果receiver
     */
    public ScanReceiver discoveryReceiver;
    /**
     * SDK校验的appId
     */
    public String appId;
    /**
     * 接收到的蓝牙数据统一回调
     */
    public DataEventReceiver dataReceiver;
    /**
     * 秤事件接收者
     */
    public ScaleEventReceiver scaleEventReceiver;
    /**
     * 当前wifi设置信息
     */
    public WifiInfo wifiConfig;
    /**
     * 厨房秤连接信息
     */
    public MeasureRecord wspConnection;
    /**
     * 当前连接的用户模型
     */
    public ScaleUser currentUser;

    /**
     * Keeps only the application context. It builds the delayed-callback handler and the cache
     * used to time remote config downloads. It also installs a fresh DeviceConfig in SdkConfig, so
     * getConfig returns non-null from then on unless something else replaces it.
     */
    public BleApi(Context context) {
        appContext = context.getApplicationContext();
        // ContextHandler uses Handler's no-argument constructor, which binds to the calling
        // thread's Looper. That thread must have one, and the delayed work in disconnectAndReset
        // runs on it.
        handler = new ContextHandler(context.getApplicationContext());
        cacheStore = CacheStore.getInstance(context.getApplicationContext());
        // Any earlier DeviceConfig in the shared SdkConfig is replaced here. A second construction
        // would reset the configuration loaded by a previous initSdk.
        SdkConfig.getInstance().setConfig(new DeviceConfig());
    }

    /**
     * Static accessor used by the nested InitTask, which holds a manager reference rather than an
     * outer instance.
     */
    public static ErrorCallback getInitCallback(BleApi manager) {
        return manager.initCallback;
    }

    /**
     * Lets InitTask clear the stored init callback once its work finishes. It returns the value
     * just stored.
     */
    public static ErrorCallback setInitCallback(BleApi manager, ErrorCallback callback) {
        manager.initCallback = callback;
        return manager.initCallback;
    }

    /**
     * Entry point for InitTask. isLocalData is passed on as readConfigFile's isLocal, which
     * becomes parseConfigFile's isVerify; InitTask always passes false.
     */
    public static void loadConfigFile(BleApi manager, String dataFilePath, boolean isLocalData, ErrorCallback callback) {
        manager.readConfigFile(dataFilePath, isLocalData, callback);
    }

    /**
     * The first call's context creates the instance, and later calls return that same object
     * whatever context they pass.
     */
    public static BleApi getInstance(Context context) {
        InstanceHolder.init(context.getApplicationContext());
        return InstanceHolder.getInstance();
    }

    /**
     * Static setter paired with the other accessors; it returns the device it just stored.
     */
    public static ScaleDevice setConnectedDevice(BleApi bleApi, ScaleDevice device) {
        bleApi.connectedDevice = device;
        return bleApi.connectedDevice;
    }

    /**
     * 开始蓝牙扫描
     *
     * @param callback 回调，
     * 扫描的结果会通过{@link ProtocolCallback}接口返回
     * 未初始化或者未配置监听返回对应错误码
     */
    public void startBleDeviceDiscovery(ErrorCallback callback) {
        // Without a callback nothing can be reported, so the call only logs and returns, and
        // lastResult is left unchanged.
        if (callback == null) {
            Logger.warn(TAG, "startBleDeviceDiscovery--callback为null");
            return;
        }
        // The checks run in a fixed order: init state, scan listener, then Bluetooth. Only the
        // first failure is reported, and each failure also updates the shared lastResult.
        if (!sdkInitialized) {
            lastResult = ResultCode.ERROR_NOT_INIT_SDK;
            Logger.warn(TAG, "startBleDeviceDiscovery还未初始化就调用了此方法");
            callback.onFailure(lastResult.getCode(), lastResult.getMsg());
            return;
        }
        // Both the listener and its receiver are needed. Passing null to
        // setBleDeviceDiscoveryListener clears only the receiver, and that alone is enough to fail
        // here.
        if (discoveryListener == null || discoveryReceiver == null) {
            lastResult = ResultCode.ERROR_MISS_DISCOVERY_LISTENER;
            callback.onFailure(lastResult.getCode(), lastResult.getMsg());
            Logger.warn(TAG, "startBleDeviceDiscovery--但是没有设置扫描监听");
            return;
        }
        // checkBluetooth has already reported the specific failure through the same callback, so
        // this branch only logs.
        if (!checkBluetooth(callback)) {
            Logger.warn(TAG, "startBleDeviceDiscovery--蓝牙检测未通过，未开启扫描");
            return;
        }
        // The config may hold a keep-alive flag and a notify flag. A null config counts as both
        // being off.
        DeviceConfig deviceConfig = SdkConfig.getInstance().getConfig();
        boolean enableKeepAlive = deviceConfig != null && deviceConfig.isKeepAlive();
        // With the notify flag set, an advertisement is started before the scan state is changed;
        // stopBleDeviceDiscovery cancels it under the same flag.
        if (deviceConfig != null && deviceConfig.isNotifyEnabled()) {
            sendScanBroadcast(deviceConfig);
        }
        // When BleChecker reports that location is not required, keep-alive is forced on. This
        // mirrors checkBluetooth, which then skips the location permission check. The scan under
        // the id "qn-sdk-scan" is joined or left to match.
        if (BleChecker.isNoLocationRequired(appContext)) {
            enableKeepAlive = true;
        }
        if (enableKeepAlive) {
            PrefStore.startScan(appContext, "qn-sdk-scan", true);
        } else {
            PrefStore.stopScan(appContext, "qn-sdk-scan");
        }
        // Reaching this point means every check passed, so OK is stored and reported even though
        // the scan runs on its own afterwards.
        Logger.info(TAG, "startBleDeviceDiscovery--开始蓝牙扫描");
        lastResult = ResultCode.OK;
        // Success goes through onFailure as well; callers tell success from failure by the code,
        // not by which method is called.
        callback.onFailure(lastResult.getCode(), lastResult.getMsg());
    }

    /**
     * 发送增强型广播
     *
     * @param deviceConfig 初始化文件获取的配置信息
     */
    public final void sendScanBroadcast(final DeviceConfig deviceConfig) {
        // Advertising is only attempted on API 21 (LOLLIPOP) and above. On older devices the
        // method does nothing and reports nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Logger.warn(TAG, "发送增强广播");
            // The ProtocolSession passed in has empty start and stop hooks, so nothing here reacts
            // to the advertiser's lifecycle.
            AdvertiseManager.getInstance(new ProtocolSession() {
                @Override
                public void start() {

                }

                @Override
                public void stop() {

                }
            })
                .startAdvertise(appContext, "00:00:00:00:00:00", "0000", FlagCodes.resolveState(deviceConfig.getRetryCount()));
        }
    }

    /**
     * 停止蓝牙扫描
     *
     * @param callback 回调,
     *     会通过{@link ErrorCallback}接口返回
     */
    public void stopBleDeviceDiscovery(ErrorCallback callback) {
        // Cancelling the advertisement depends on the same notify flag that started it in
        // startBleDeviceDiscovery, and it happens before any other branch.
        DeviceConfig deviceConfig = SdkConfig.getInstance().getConfig();
        if (deviceConfig != null && deviceConfig.isNotifyEnabled()) {
            cancelBroadcast();
        }
        // While a device is connected the scan receiver is not stopped. The method returns from
        // inside this block in every case.
        if (connectedDevice != null) {
            // For the four maxWeight values listed, and only with a discovery listener set, the
            // listener is told onReady. Any other connected device returns at once without calling
            // the callback.
            if (discoveryListener != null &&
                (connectedDevice.getMaxWeight() == 124
                    || connectedDevice.getMaxWeight() == 121
                    || connectedDevice.getMaxWeight() == 120
                    || connectedDevice.getMaxWeight() == 123)) {
                discoveryListener.onReady();
                if (callback != null) {
                    // The code reported is whatever lastResult already holds from an earlier call;
                    // this method never assigns it.
                    callback.onFailure(lastResult.getCode(), lastResult.getMsg());
                }
                return;
            } else {
                return;
            }
        }

        // The scan is stopped through the ScanReceiver built by setBleDeviceDiscoveryListener.
        // Without one there is nothing to stop, and the callback still gets lastResult.
        if (discoveryReceiver != null) {
            discoveryReceiver.stopScan();
            Logger.warn(TAG, "stopBleDeviceDiscovery--停止蓝牙扫描");
        }
        if (callback == null) {
            Logger.warn(TAG, "stopBleDeviceDiscovery--callback==null");
            return;
        } else {
            callback.onFailure(lastResult.getCode(), lastResult.getMsg());
        }
    }

    /**
     * 停止发送广播
     */
    public final void cancelBroadcast() {
        // Mirrors sendScanBroadcast: the same API level guard and the same no-op ProtocolSession,
        // then stopAdvertise on the application context.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AdvertiseManager.getInstance(new ProtocolSession() {
                @Override
                public void start() {

                }

                @Override
                public void stop() {

                }
            }).stopAdvertise(appContext);
        }
    }

    /**
     * 直接连接蓝牙设备
     *
     * @param device 要连接的蓝牙设备
     * @param config WifiScaleProtocol of config
     * @param callback 回调结果
     */
    public void connectWspDevice(ScaleDevice device, ScaleUserConfig config, ErrorCallback callback) {
        // Connects a user-management scale. Validation fails fast with the first problem found, in
        // this order: callback, init, device and MAC, config, device category, flag combination,
        // listeners, OTA listener and Bluetooth. After that come the algorithm, user index or
        // secret, and WiFi fields.
        if (callback == null) {
            Logger.warn(TAG, "connectWspDevice--callback==null");
            return;
        }
        if (!sdkInitialized) {
            lastResult = ResultCode.ERROR_NOT_INIT_SDK;
            callback.onFailure(lastResult.getCode(), lastResult.getMsg());
            Logger.warn(TAG, "connectWspDevice--还未初始化就调用了此方法");
            return;
        }
        // A device whose MAC is empty is rejected just like a null device, because the MAC is
        // later copied into the scale model and compared on disconnect.
        if (device == null || TextUtils.isEmpty(device.getMac())) {
            Logger.warn(TAG, "connectWspDevice--device==null");
            lastResult = ResultCode.ERROR_ILLEGAL_ARGUMENT;
            callback.onFailure(lastResult.getCode(), lastResult.getMsg());
            return;
        }
        if (config == null) {
            Logger.warn(TAG, "QNWspConfig--config==null");
            lastResult = ResultCode.ERROR_ILLEGAL_ARGUMENT;
            callback.onFailure(lastResult.getCode(), lastResult.getMsg());
            return;
        }
        // Only devices whose getMaxWeight returns 140 are accepted here. disconnectAndReset uses
        // the same value to choose the user-scale teardown.
        if (device.getMaxWeight() != 140) {
            ResultCode result = ResultCode.ERROR_DEVICE_TYPE;
            callback.onFailure(result.getCode(), result.getMsg());
            Logger.warn(TAG, "connectUserScaleDevice--设备异常，该方法只支持用户管理秤：" + result.getMsg());
            return;
        }

        // For a non-visitor config, isChange and isRegist may not both be true; for a visitor
        // config the pair is not checked. Example: visitor=false, change=true, regist=true fails,
        // while visitor=true with both flags true passes this check.
        if (!config.isVisitor() && config.isChange() && config.isRegist()) {
            Logger.warn(TAG, "connectUserScaleDevice-isChange属性和isRegist属性，只允许其中一个为true");
            ResultCode result = ResultCode.ERROR_ILLEGAL_ARGUMENT;
            callback.onFailure(result.getCode(), result.getMsg());
            return;
        }
        // Both data receivers must exist, which means setDataListener must be called with a
        // listener before connecting. Either one missing reports ERROR_MISS_DATA_LISTENER.
        if (dataReceiver == null) {
            Logger.warn(TAG, "connectUserScaleDevice--mDataEventReceiver==null");
            lastResult = ResultCode.ERROR_MISS_DATA_LISTENER;
            callback.onFailure(lastResult.getCode(), lastResult.getMsg());
            return;
        }
        if (scaleEventReceiver == null) {
            Logger.error(TAG, "connectUserScaleDevice--mScaleEventReceiver==null");
            lastResult = ResultCode.ERROR_MISS_DATA_LISTENER;
            callback.onFailure(lastResult.getCode(), lastResult.getMsg());
            return;
        }
        // An OTA packet in the config requires the OTA receiver to be set. Without a packet the
        // OTA receiver is optional.
        RawPacket otaPacket = config.getDeviceConfig();
        if (otaPacket != null) {
            if (otaReceiver == null) {
                Logger.error(TAG, "connectUserScaleDevice--mQNBleOTAEventReceiver==null");
                lastResult = ResultCode.ERROR_MISS_DATA_LISTENER;
                callback.onFailure(lastResult.getCode(), lastResult.getMsg());
                return;
            }
        }
        // Bluetooth is checked last among the early checks, so a missing listener is reported even
        // when Bluetooth is off.
        if (!checkBluetooth(callback)) {
            return;
        }
        ScaleUser user = config.getCurUser();
        UserInfo userInfo;
        // Without a current user, a placeholder is built with index -1, secret -1 and today's
        // birthday. Because config.getCurUser() is still null, the index and secret checks further
        // down are skipped for it.
        if (user == null) {
            // 未设置用户时使用默认的用户信息
            userInfo = new UserInfo();
            userInfo.setVisitor(false);
            userInfo.setChangeUser(false);
            userInfo.setUserIndex(-1);
            userInfo.setSecret(-1);
            userInfo.setBirthday(new Date());
            user = new ScaleUser();
            user.setUserInfo(userInfo);
            Logger.warn(TAG, "connectUserScaleDevice--未设置用户信息直接进行配网");
        } else {
            // A supplied user is converted to the Bluetooth-level UserInfo here. Later steps
            // change this userInfo, not the ScaleUser.
            userInfo = user.toBleUser(user);
        }
        // These fields and receivers are set before the algorithm, index, secret and WiFi checks
        // below. An early return from those checks leaves connectedDevice and currentUser holding
        // this call's values.
        connectedDevice = device;
        currentUser = user;
        if (connectionStateReceiver != null) {
            connectionStateReceiver.setDevice(device);
        }
        if (dataReceiver != null) {
            dataReceiver.setDevice(device);
            dataReceiver.setUser(currentUser);
        }
        if (scaleEventReceiver != null) {
            scaleEventReceiver.setDevice(device);
            scaleEventReceiver.setUser(currentUser);
        }
        if (otaReceiver != null) {
            otaReceiver.setDevice(device);
        }
        // 设置位数
        int accuracyConfig = 0;
        // The retry count from the SDK config is turned into an accuracy value by
        // ComputeUtil.toAccuracy. That value is stored as the unit in the shared ConfigManager
        // config, which is read, changed and written back. A null SDK config uses 0.
        DeviceConfig deviceConfig = SdkConfig.getInstance().getConfig();
        if (deviceConfig != null) {
            accuracyConfig = deviceConfig.getRetryCount();
        }
        int accuracy = ComputeUtil.toAccuracy(accuracyConfig);
        app.scale.bean.DeviceConfig scaleConfig = ConfigManager.getInstance().getConfig();
        scaleConfig.setUnit(accuracy);
        ConfigManager.getInstance().setConfig(scaleConfig);
        app.scale.bean.ScaleDevice scaleDevice = new app.scale.bean.ScaleDevice();
        // matchAlgorithm returns -1 for an unsupported shape and goal pair, which fails the
        // connection. A result of 0 or 10 means no explicit choice and falls back to the device
        // default.
        int algorithmType = AlgorithmMatcher.matchAlgorithm(user.getUserShape(), user.getUserGoal());
        if (algorithmType == -1) {
            lastResult = ResultCode.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onFailure(lastResult.getCode(), lastResult.getMsg());
            Logger.warn(TAG, "connectUserScaleDevice--匹配算法失败:" + lastResult.getMsg());
            return;
        }
        if (algorithmType == 0 || algorithmType == 10) {
            // 用户没选择算法
            algorithmType = device.getDefaultAlgorithm();
        }
        // A user with selfhood enabled overrides both the matched and the default algorithm with
        // their own value.
        if (user.isSelfhoodEnabled()) {
            algorithmType = user.getSelfhood();
        }

        Logger.warn(TAG, "传入的用户信息 " + user.toString());
        Logger.warn(TAG, "fmf: " + FileConstants.fmf);

        scaleDevice.setMeasureMethod(algorithmType);
        scaleDevice.setMac(device.getMac());
        scaleDevice.setModelId(device.getModeId());
        scaleDevice.setAutoConnect(true);
        scaleDevice.setDeviceCategory(device.getMaxWeight());
        // A device with this exact Bluetooth name is run in compat mode; every other name leaves
        // the flag unset.
        if (TextUtils.equals("QardioBase X", device.getBluetoothName())) {
            scaleDevice.setCompatMode(true);
        }
        // Screen-off delay, serial-number reading and the hardware and firmware versions are
        // copied as they are into the scale model that the connection managers receive.
        scaleDevice.setDelayScreenOff(config.isDelayScreenOff());
        scaleDevice.setReadSN(config.isReadSN());
        scaleDevice.setHardwareVersion(device.getHardwareVersion());
        // The OTA packet's flags become the OTA version and its payload becomes the package.
        // OtaInfo is only attached when a packet was supplied.
        if (otaPacket != null) {
            OtaInfo ota = new OtaInfo();
            ota.setOtaVersion(otaPacket.getFlags());
            ota.setOtaPackage(otaPacket.getPayload());
            scaleDevice.setOtaInfo(ota);
        }
        scaleDevice.setFirmwareVersion(device.getFirmwareVersion());
        Logger.warn(TAG, "connectUserScaleDevice--秤类型:" + device.getMaxWeight());
        scaleDevice.setType(device.getProtocolType());
        // The algorithm chosen above is converted using the user's gender, so the same algorithm
        // type can map to different scale-side values for the two genders.
        userInfo.setAlgorithm(AlgorithmMatcher.convertAlgorithm(userInfo.getGender(), algorithmType));
        Logger.warn(TAG, "connectUserScaleDevice--使用算法:" + algorithmType + ", 转化后的用户管理秤算法：" + userInfo.getAlgorithm());
        // Extended devices ignore all of that: the algorithm is fixed and set to 7, which
        // overrides the converted value.
        if (device.isExtendFlag()) {
            scaleDevice.setFixedAlgorithm(true);
            userInfo.setAlgorithm(7);
        }
        // Builds the slots to delete as the complement of the registered users' indexes within 1
        // to 8. Example: users at 1 and 3 leave 2, 4, 5, 6, 7 and 8, and each becomes a
        // UserDeleteItem in UserListCache.
        if (config.getUserList() != null) {
            final List<Integer> registeredIndexes = new ArrayList<>();
            for (ScaleUser scaleUser : config.getUserList()) {
                registeredIndexes.add(scaleUser.getIndex());
                Logger.warn(TAG, "当前已注册用户坑位" + scaleUser.getIndex());
            }
            // The candidate slots are fixed at 1 to 8, the same range the index check below
            // enforces.
            List<Integer> allIndexes = Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8);
            final List<Integer> freeIndexes = new ArrayList<>();
            for (Integer index : allIndexes) {
                if (!registeredIndexes.contains(index)) {
                    freeIndexes.add(index);
                }
            }
            List<UserDeleteItem> allItems = new ArrayList<>();
            for (Integer index : freeIndexes) {
                UserDeleteItem item = new UserDeleteItem();
                item.setIndex(index);
                allItems.add(item);
                Logger.warn(TAG, "当前需删除的用户坑位" + index);
            }
            UserListCache.getInstance().setList(allItems);
        }
        // An explicit delete list replaces the complement list computed above, because setList is
        // called again. getDeleteIndexList is assumed non-null, since isEmpty is called on it
        // directly.
        if (!config.getDeleteIndexList().isEmpty()) {
            List<UserDeleteItem> allItems = new ArrayList<>();
            for (Integer index : config.getDeleteIndexList()) {
                UserDeleteItem item = new UserDeleteItem();
                item.setIndex(index);
                allItems.add(item);
            }
            UserListCache.getInstance().setList(allItems);
        }
        // This block only applies to a supplied user. Visitors become visitor and change-user;
        // registrations need a secret; other users need a valid index.
        if (config.getCurUser() != null) {
            if (config.isVisitor()) {
                userInfo.setVisitor(true);
                userInfo.setChangeUser(true);
            } else {
                // A registration sends index -1 so the scale assigns a slot. The secret must lie
                // within 1 to 9999: 0 and 10000 both fail with ERROR_USER_SECRET.
                if (config.isRegist()) {
                    userInfo.setUserIndex(-1);
                    if (config.getCurUser().getSecret() < 1 || config.getCurUser().getSecret() > 9999) {
                        Logger.warn(TAG, "connectUserScaleDevice--传入的用户secret错误：" + config.getCurUser().getSecret());
                        ResultCode result = ResultCode.ERROR_USER_SECRET;
                        callback.onFailure(result.getCode(), result.getMsg());
                        return;
                    }
                } else if (!userInfo.isVisitor()) {

                    // The index must lie within 1 to 8, the same slots used for the delete list.
                    // Example: 9 fails with ERROR_USER_INDEX.
                    if (config.getCurUser().getIndex() < 1 || config.getCurUser().getIndex() > 8) {
                        Logger.warn(TAG, "connectUserScaleDevice--QNWspConfig中传入的用户index错误：" + config.getCurUser().getIndex());
                        ResultCode result = ResultCode.ERROR_USER_INDEX;
                        callback.onFailure(result.getCode(), result.getMsg());
                        return;
                    }
                    // Only the change flag sets change-user for a registered user. A user without
                    // it is connected as the stored user at that index.
                    if (config.isChange()) {
                        userInfo.setChangeUser(true);
                    }
                }
            }
        }
        // With WiFi config present, SSID, server URL, OTA URL and encryption key must all be
        // non-empty, and the key must be exactly 16 characters. The first missing or bad field
        // ends the call.
        if (config.getWifiConfig() != null) {
            if (TextUtils.isEmpty(config.getWifiConfig().getSsid())) {
                Logger.warn(TAG, "connectUserScaleDevice-wifi 配置名称为null");
                ResultCode result = ResultCode.ERROR_ILLEGAL_ARGUMENT;
                callback.onFailure(result.getCode(), result.getMsg());
                return;
            }
            if (TextUtils.isEmpty(config.getWifiConfig().getServerUrl())) {
                Logger.warn(TAG, "connectUserScaleDevice-dataUrl 为空");
                ResultCode result = ResultCode.ERROR_ILLEGAL_ARGUMENT;
                callback.onFailure(result.getCode(), result.getMsg());
                return;
            }
            if (TextUtils.isEmpty(config.getOtaUrl())) {
                Logger.warn(TAG, "connectUserScaleDevice-otaUrl 为空");
                ResultCode result = ResultCode.ERROR_ILLEGAL_ARGUMENT;
                callback.onFailure(result.getCode(), result.getMsg());
                return;
            }
            if (TextUtils.isEmpty(config.getEncryption())) {
                Logger.warn(TAG, "connectUserScaleDevice-encryption 为空");
                ResultCode result = ResultCode.ERROR_ILLEGAL_ARGUMENT;
                callback.onFailure(result.getCode(), result.getMsg());
                return;
            }
            if (config.getEncryption().length() != 16) {
                Logger.warn(TAG, "connectUserScaleDevice-encryption密钥长度错误，长度应该为16");
                ResultCode result = ResultCode.ERROR_ILLEGAL_ARGUMENT;
                callback.onFailure(result.getCode(), result.getMsg());
                return;
            }
            // The validated values are stored in the wifiConfig field as well as on the scale
            // model, so they stay readable after the call returns.
            wifiConfig = new WifiInfo();
            wifiConfig.setEncryptionKey(config.getEncryption());
            wifiConfig.setFotaUrl(config.getOtaUrl());
            wifiConfig.setServerUrl(config.getWifiConfig().getServerUrl());
            wifiConfig.setWifiPassword(config.getWifiConfig().getPassword());
            wifiConfig.setWifiName(config.getWifiConfig().getSsid());
            Logger.warn(TAG, "connectUserScaleDevice-设置的WiFi信息为：" + wifiConfig);
            scaleDevice.setWifiInfo(wifiConfig);
        } else {
            // Without WiFi config the scale model gets an explicit null, and the connection goes
            // ahead without network setup.
            scaleDevice.setWifiInfo(null);
            Logger.warn(TAG, "connectUserScaleDevice-配网信息为空");
        }
        // Multi-user devices go through ScaleVaManager with a CustomConfig and an area type; the
        // rest go through UserScaleManager with the device's WSP setting. disconnectAndReset makes
        // the same split when tearing down.
        if (device.isMultiUser()) {
            CustomConfig customConfig = new CustomConfig();
            customConfig.setCloseMeasureFat(config.isCloseMeasureFat());
            customConfig.setLongTimeValid(config.isLongTimeValid());
            userInfo.setCustomConfig(customConfig);
            // Any area code other than the Asia code maps to 2, and the Asia code maps to 1.
            if (config.getAreaType() != AreaType.AreaTypeAsia.getCode()) {
                userInfo.setAreaType(2);
            } else {
                userInfo.setAreaType(1);
            }
            ScaleVaManager.getInstance(appContext).connect(appContext, scaleDevice, userInfo);
            Logger.warn(TAG, "connectUserScaleDevice--开启va蓝牙体脂秤连接服务");
        } else {
            scaleDevice.setWspSetting(device.getWspSetting());
            UserScaleManager.startConnect(appContext, scaleDevice, userInfo);
            Logger.warn(TAG, "connectUserScaleDevice--开启wsp蓝牙体脂秤连接服务");
        }
        // OK only means that the connection service was started; the connection result itself
        // arrives later through the registered receivers.
        lastResult = ResultCode.OK;
        callback.onFailure(lastResult.getCode(), lastResult.getMsg());
        Logger.info(TAG, "connectUserScaleDevice--蓝牙连接服务开启成功,开始连接");
    }

    /**
     * Shared by scanning and connecting. It reports the first failure through the callback and
     * returns false, so callers only need to return. The callback must not be null here.
     */
    public final boolean checkBluetooth(ErrorCallback callback) {
        if (!BleChecker.isBleSupported(appContext)) {
            lastResult = ResultCode.ERROR_BLUETOOTH_UNSUPPORTED;
            callback.onFailure(lastResult.getCode(), lastResult.getMsg());
            Logger.warn(TAG, "checkBle--不支持蓝牙BLE");
            return false;
        }
        if (!BleChecker.isBluetoothEnabled(appContext)) {
            lastResult = ResultCode.ERROR_BLUETOOTH_CLOSED;
            callback.onFailure(lastResult.getCode(), lastResult.getMsg());
            Logger.warn(TAG, "checkBle--没有开启蓝牙");
            return false;
        }
        // Keep-alive mode, or a device where BleChecker says location is not needed, skips the
        // location checks entirely.
        DeviceConfig config = SdkConfig.getInstance().getConfig();
        boolean keepAlive = (config != null && config.isKeepAlive());
        if (BleChecker.isNoLocationRequired(appContext)) {
            keepAlive = true;
        }
        if (!keepAlive) {
            if (!BleChecker.hasLocationPermission(appContext)) {
                lastResult = ResultCode.ERROR_LOCATION_PERMISSION;
                callback.onFailure(lastResult.getCode(), lastResult.getMsg());
                Logger.warn(TAG, "checkBle--没有定位权限");
                return false;
            }
            // Location being switched off only produces a warning. The method still returns true,
            // so the scan can run and may find nothing.
            if (!BleChecker.isLocationEnabled(appContext)) {
                Logger.warn(TAG, "checkBle--没有开启定位功能，可能导致扫描不到设备");
            }
        }
        return true;
    }

    /**
     * 断开蓝牙连接
     *
     * @param mac 需要断开连接的mac地址
     * @param callback 回调，
     * 断开结果{@link ErrorCallback#onFailure(int, String)}
     */
    public void disconnectDevice(String mac, ErrorCallback callback) {
        // Checks the callback, then init, then the MAC. Matching the MAC against the connected
        // device and the teardown itself are left to disconnectAndReset.
        if (callback == null) {
            Logger.warn(TAG, "disconnectDevice--callback==null");
            return;
        }
        if (!sdkInitialized) {
            lastResult = ResultCode.ERROR_NOT_INIT_SDK;
            callback.onFailure(lastResult.getCode(), lastResult.getMsg());
            Logger.warn(TAG, "disconnectDevice--还未初始化就调用了此方法");
            return;
        }
        if (TextUtils.isEmpty(mac)) {
            lastResult = ResultCode.ERROR_ILLEGAL_ARGUMENT;
            callback.onFailure(lastResult.getCode(), lastResult.getMsg());
            Logger.warn(TAG, "设置断开的设备mac为Null");
            return;
        }
        disconnectAndReset(mac, callback);
    }

    /**
     * 获取初始化文件获取的配置信息
     *
     * @return 配置信息，没有时返回默认配置
     */
    public DeviceConfig getFeatureInfo() {
        // Never returns null: without a loaded config a new default DeviceConfig is returned, and
        // it is not stored.
        DeviceConfig config = SdkConfig.getInstance().getConfig();
        return config == null ? new DeviceConfig() : config;
    }

    /**
     * 初始化SDK
     * @param appId    SDK校验的appId
     * @param firstDataFilePath  初始化文件路径
     * @param callback SDK的初始化的回调
     */
    public void initSdk(String appId, String firstDataFilePath, ErrorCallback callback) {
        // A null callback ends initialisation silently; appId, file path and BLE support are each
        // reported through the callback when they fail.
        if (callback == null) {
            Logger.warn(TAG, "initSdk--callback为null");
            return;
        }

        if (appId == null) {
            Logger.warn(TAG, "initSdk--appId为null");
            lastResult = ResultCode.ERROR_INVALIDATE_APP_ID;
            callback.onFailure(lastResult.getCode(), lastResult.getMsg());
            return;
        }
        if (firstDataFilePath == null) {
            Logger.warn(TAG, "initSdk--firstDataFile为null");
            lastResult = ResultCode.ERROR_ILLEGAL_ARGUMENT;
            callback.onFailure(lastResult.getCode(), lastResult.getMsg());
            return;
        }
        if (!BleChecker.isBleSupported(appContext)) {
            lastResult = ResultCode.ERROR_BLUETOOTH_UNSUPPORTED;
            callback.onFailure(lastResult.getCode(), lastResult.getMsg());
            Logger.warn(TAG, "initSdk--手机设备不支持蓝牙BLE");
            return;
        }
        // The appId is stored before the task runs, because parseConfigFile and notifyVerifyResult
        // compare against this field.
        this.appId = appId;
        try {
            // 异步线程读取文件数据
            initCallback = callback;
            // initCallback is set before the task starts because InitTask reads it through
            // getInitCallback and skips loading when it is null. onPostExecute clears it
            // afterwards.
            new InitTask(this)
                .execute(firstDataFilePath);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.warn(TAG, "读取文件数据异常：" + e.toString());
            lastResult = ResultCode.ERROR_ILLEGAL_ARGUMENT;
            callback.onFailure(lastResult.getCode(), lastResult.getMsg());
        }
        // Receivers are registered whatever the outcome of the init task; the first initSdk call
        // registers the pair and later calls keep it.
        registerBleReceivers();
    }

    /**
     * The connectionStateReceiver null check makes this run once per instance. The Bluetooth state
     * receiver is created alongside it, so both are registered together.
     */
    public final void registerBleReceivers() {
        if (connectionStateReceiver != null) {
            return;
        }
        // 连接状态广播接收者
        connectionStateReceiver = new BleEventReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.qingniu.ble.BROADCAST_CONNECTION_STATE");
        intentFilter.addAction("com.qingniu.ble.BROADCAST_ERROR");
        intentFilter.addAction("com.qingniu.ble.BROADCAST_SERVICES_DISCOVERED");
        intentFilter.addAction("com.qingniu.ble.BROADCAST_ON_START_INTERACTING");
        intentFilter.addAction("com.qingniu.ble.DEVICE_READY");
        intentFilter.addAction("com.qingniu.ble.BROADCAST_CONNECT_OUTTIME");
        // Connection events are app-internal, so this receiver is registered with
        // LocalBroadcastManager.
        LocalBroadcastManager.getInstance(appContext).registerReceiver(connectionStateReceiver, intentFilter);
        // 检测蓝牙状态的广播接收者
        bluetoothStateReceiver = new BluetoothStateReceiver();
        IntentFilter stateFilter = new IntentFilter();
        stateFilter.addAction(android.bluetooth.BluetoothAdapter.ACTION_STATE_CHANGED);
        // The adapter state change is a system broadcast, so this receiver goes through the
        // application context instead of LocalBroadcastManager.
        appContext.registerReceiver(bluetoothStateReceiver, stateFilter);
    }

    /**
     * 注册蓝牙状态监听
     *
     * @param listener 监听事件
     *     此回调需要{@link #initSdk(String, String, ErrorCallback)}完成之后调用
     */
    public void setBleConnectionChangeListener(DeviceCallback listener) {
        // Unsupported BLE, missing init and a null listener are only logged; there is no callback
        // to report them through.
        if (!BleChecker.isBleSupported(appContext)) {
            Logger.warn(TAG, "setBleConnectionChangeListener--手机设备不支持蓝牙BLE");
            return;
        }
        if (!sdkInitialized) {
            Logger.warn(TAG, "setBleConnectionChangeListener--还未初始化就调用了此方法");
            return;
        }
        if (listener == null) {
            Logger.warn(TAG, "setBleConnectionChangeListener--listener==null");
            return;
        }
        Logger.warn(TAG, "setBleConnectionChangeListener--设置连接状态监听");
        // The receiver also gets the current connected device, which may be null if no connection
        // has started yet; connectWspDevice updates it later.
        if (connectionStateReceiver != null) {
            connectionStateReceiver.setListener(listener);
            connectionStateReceiver.setDevice(connectedDevice);
        }
    }

    /**
     * 注册扫描的监听回调
     *
     * @param listener 扫描监听的回调事件
     */
    public void setBleDeviceDiscoveryListener(final ProtocolCallback listener) {
        // A null listener stops any running scan and unregisters and drops the receiver.
        // discoveryListener keeps its old value, yet startBleDeviceDiscovery still fails because
        // the receiver is gone.
        if (listener == null) {
            if (discoveryReceiver != null) {
                discoveryReceiver.stopScan();
                try {
                    // Unregistering can throw for a receiver that is not registered; the exception
                    // is only printed, so clearing always finishes.
                    LocalBroadcastManager.getInstance(appContext).unregisterReceiver(discoveryReceiver);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                discoveryReceiver = null;
            }
            Logger.warn(TAG, "setBleDeviceDiscoveryListener--设置扫描监听QNBleDeviceDiscoveryListener为null");
            return;
        }
        // An earlier receiver is unregistered before a new one is built, so only one ScanReceiver
        // is ever registered at a time.
        if (discoveryReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(appContext).unregisterReceiver(discoveryReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        discoveryListener = listener;
        // The receiver gets the main handler, so it can post to the thread that created this
        // instance.
        discoveryReceiver = new ScanReceiver(listener, handler, appContext);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action_device_appear");
        // 开始扫描
        intentFilter.addAction("action_start_scan");
        // 停止扫描
        intentFilter.addAction("action_stop_scan");
        // 扫描失败
        intentFilter.addAction("action_scan_fail");
        LocalBroadcastManager.getInstance(appContext).registerReceiver(discoveryReceiver, intentFilter);
        Logger.warn(TAG, "setBleDeviceDiscoveryListener--设置扫描监听QNBleDeviceDiscoveryListener成功");
    }

    /**
     * 创建用户，不带额外配置
     *
     * @param callback 回调结果
     */
    public ScaleUser createUser(String userId, int height, String gender, java.util.Date birthDay,
        int athleteType, BodyShape shape,
        BodyGoal goal,
        double clothesWeight, int index, int secret,
        ErrorCallback callback) {
        // Same validation and result as createUserWithExtras, with no IndicateConfig.
        return createUserWithExtras(userId, height, gender, birthDay, athleteType, shape, goal, clothesWeight, index, secret, null, callback);
    }

    /**
     * 创建用户方法
     *
     * @param userId 标识不同用户身份的字符串
     * @param height 用户身高
     * @param gender 用户所属性别，男male，女female
     * @param birthDay 出生日期
     * @param athleteType 运动员模式：0或1
     * @param shape 体型
     * @param goal 健身目标
     * @param clothesWeight 衣服重量，不能小于0
     * @param index 用户索引
     * @param secret 用户密码
     * @param callback 结果回调
     * @return 创建的用户，参数异常时为null
     */
    public ScaleUser createUserWithExtras(String userId, int height, String gender, java.util.Date birthDay,
        int athleteType, BodyShape shape,
        BodyGoal goal,
        double clothesWeight, int index, int secret,
        IndicateConfig indicateConfig,
        ErrorCallback callback) {
        // Returns null on any failure, after reporting it. Checks run in this order: callback,
        // init, shape, goal, gender, userId, birthday, age, athlete type, algorithm match, clothes
        // weight, index, secret.
        if (callback == null) {
            Logger.warn(TAG, "buildUser--callback==null");
            return null;
        }
        if (!sdkInitialized) {
            Logger.warn(TAG, "buildUser--还未初始化SDK就调用了此方法");
            lastResult = ResultCode.ERROR_NOT_INIT_SDK;
            callback.onFailure(lastResult.getCode(), lastResult.getMsg());
            return null;
        }
        if (shape == null) {
            Logger.warn(TAG, "buildUser--userShape==null");
            lastResult = ResultCode.ERROR_ILLEGAL_ARGUMENT;
            callback.onFailure(lastResult.getCode(), lastResult.getMsg());
            return null;
        }
        if (goal == null) {
            Logger.warn(TAG, "buildUser--userGoal==null");
            lastResult = ResultCode.ERROR_ILLEGAL_ARGUMENT;
            callback.onFailure(lastResult.getCode(), lastResult.getMsg());
            return null;
        }
        // Gender must be exactly "male" or "female"; the comparison is case-sensitive, so "Male"
        // fails.
        if (gender == null || (!gender.equals("male") && !gender.equals("female"))) {
            Logger.warn(TAG, "buildUser--设置gender异常;gender:" + gender);
            lastResult = ResultCode.ERROR_USER_GENDER;
            callback.onFailure(lastResult.getCode(), lastResult.getMsg());
            return null;
        }

        if (userId == null) {
            Logger.warn(TAG, "buildUser--userId==null");
            lastResult = ResultCode.ERROR_USER_ID_EMPTY;
            callback.onFailure(lastResult.getCode(), lastResult.getMsg());
            return null;
        }

        if (birthDay == null) {
            Logger.warn(TAG, "buildUser--birthDay==null");
            lastResult = ResultCode.ERROR_USER_BIRTHDAY;
            callback.onFailure(lastResult.getCode(), lastResult.getMsg());
            return null;
        }

        // A birthday that gives a negative age from DateUtil.getAge is rejected with the same code
        // as a null birthday.
        if (DateUtil.getAge(birthDay) < 0) {
            Logger.warn(TAG, "buildUser--设置birthDay异常;birthDay:" + DateUtil.format(birthDay));
            lastResult = ResultCode.ERROR_USER_BIRTHDAY;
            callback.onFailure(lastResult.getCode(), lastResult.getMsg());
            return null;
        }
        if (athleteType != 0 && athleteType != 1) {
            Logger.warn(TAG, "buildUser--模式设置参数异常");
            lastResult = ResultCode.ERROR_USER_ATHLETE_TYPE;
            callback.onFailure(lastResult.getCode(), lastResult.getMsg());
            return null;
        }
        // The same shape and goal check that connectWspDevice repeats. Rejecting the pair here
        // means a user built by this method will not fail that check later.
        if (AlgorithmMatcher.matchAlgorithm(shape, goal) == -1) {
            Logger.warn(TAG, "buildUser--算法匹配失败:userShape:" + shape.getValue() + ";userGoal:" + goal.getValue());
            lastResult = ResultCode.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onFailure(lastResult.getCode(), lastResult.getMsg());
            return null;
        }
        if (clothesWeight < 0) {
            Logger.warn(TAG, "buildUser--clothesWeight小于0:" + clothesWeight);
            lastResult = ResultCode.ERROR_ILLEGAL_ARGUMENT;
            callback.onFailure(lastResult.getCode(), lastResult.getMsg());
            return null;
        }

        // Only negative index and secret values are rejected here, so 0 passes. connectWspDevice
        // later requires index 1 to 8 for existing users and secret 1 to 9999 for registration.
        if (index < 0) {
            Logger.warn(TAG, "buildUser--index:" + index);
            lastResult = ResultCode.ERROR_ILLEGAL_ARGUMENT;
            callback.onFailure(lastResult.getCode(), lastResult.getMsg());
            return null;
        }

        if (secret < 0) {
            Logger.warn(TAG, "buildUser--secret:" + secret);
            lastResult = ResultCode.ERROR_ILLEGAL_ARGUMENT;
            callback.onFailure(lastResult.getCode(), lastResult.getMsg());
            return null;
        }
        ScaleUser user = new ScaleUser();
        user.init(userId, height, gender, birthDay, athleteType, shape, goal, clothesWeight, index, secret, indicateConfig);
        Logger.info(TAG, "构建用户:" + user);
        ResultCode result = ResultCode.OK;
        // The OK result is sent through the callback but not stored in lastResult, unlike the
        // failures above.
        callback.onFailure(result.getCode(), result.getMsg());

        return user;
    }

    /**
     * 按当前连接的设备类型断开连接
     *
     * @param mac 需要断开蓝牙连接的mac地址
     */
    public final void disconnectAndReset(String mac, final ErrorCallback callback) {
        // A non-null wspConnection takes precedence: the food-scale manager is disconnected
        // without checking the MAC. The delayed callback below still runs.
        if (wspConnection != null) {
            Logger.warn(TAG, "disconnectDevice--断开蓝牙厨房秤的连接");
            ScaleFoodManager.getInstance(appContext).disconnect();
        } else if (connectedDevice == null) {
            Logger.warn(TAG, "disconnectDevice--还没有设置连接设备就调用断开连接");
            lastResult = ResultCode.OK;
            // 返回回调结果
            callback.onFailure(lastResult.getCode(), lastResult.getMsg());
            return;
        } else if (!mac.equals(connectedDevice.getMac())) {
            lastResult = ResultCode.ERROR_ILLEGAL_ARGUMENT;
            callback.onFailure(lastResult.getCode(), lastResult.getMsg());
            Logger.warn(TAG, "disconnectDevice--设置断开的设备不是当前连接的设备");
            return;
        } else {
            // The teardown depends on the connected device's maxWeight. 120 stops only the
            // broadcast helper, and only when the device is not paused. 140 matches the split in
            // connectWspDevice, 160 stops a service, and every other value stops the launcher, the
            // broadcast helper and the food-scale manager.
            if (connectedDevice.getMaxWeight() == 120 && !connectedDevice.isPaused()) {
                ScaleBroadcastHelper.stopScaleBroadcast(appContext);
            } else if (connectedDevice.getMaxWeight() == 140) {
                if (connectedDevice.isMultiUser()) {
                    ScaleVaManager.getInstance(appContext).disconnect();
                } else {
                    UserScaleManager.stopConnect(appContext);
                }
            } else if (connectedDevice.getMaxWeight() == 160) {
                ServiceManager.stopService(appContext);
            } else {
                ScaleLauncher.stop(appContext);
                ScaleBroadcastHelper.stopScaleBroadcast(appContext);
                ScaleFoodManager.getInstance(appContext).disconnect();
            }
        }
        Logger.warn(TAG, "disconnectDevice方法调用");
        // connectedDevice is cleared and OK reported 200 ms later on the handler's thread. Until
        // then connectedDevice still refers to the old device.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                connectedDevice = null;
                lastResult = ResultCode.OK;
                // 返回回调结果
                callback.onFailure(lastResult.getCode(), lastResult.getMsg());
            }
        }, 200L);
    }

    /**
     * 注册解注册数据监听器
     *
     * @param listener 中转广播后数据的接口类
     */
    public void setDataListener(DeviceEventListener listener) {
        // The old receivers are always removed after the BLE check, so calling again with a new
        // listener does not leave duplicate registrations.
        if (!BleChecker.isBleSupported(appContext)) {
            Logger.warn(TAG, "setDataListener--手机设备不支持蓝牙BLE");
            return;
        }
        // Both data receivers of an earlier listener are released first, so a null listener
        // leaves no data events delivered until a new listener is set.
        if (dataReceiver != null) {
            LocalBroadcastManager.getInstance(appContext).unregisterReceiver(dataReceiver);
            dataReceiver = null;
        }
        if (scaleEventReceiver != null) {
            LocalBroadcastManager.getInstance(appContext).unregisterReceiver(scaleEventReceiver);
            scaleEventReceiver = null;
        }
        if (listener == null) {
            Logger.warn(TAG, "setDataListener--listener==null");
            return;
        }
        Logger.info(TAG, "setDataListener--设置蓝牙数据监听");
        // New receivers start with the device and user known right now. connectWspDevice updates
        // them, so the listener can be set before connecting.
        dataReceiver = new DataEventReceiver(connectedDevice, currentUser, listener);
        registerDataReceiver();
        Logger.info(TAG, "setDataListener--设置秤事件监听");
        scaleEventReceiver = new ScaleEventReceiver(connectedDevice, currentUser, listener);
        registerScaleReceiver();
    }

    /**
     * dataReceiver must be non-null before this is called; setDataListener creates it just before
     * calling.
     */
    public final void registerDataReceiver() {
        final IntentFilter filter = new IntentFilter();
        // 连接状态的广播
        filter.addAction("com.qingniu.ble.BROADCAST_CONNECTION_STATE");
        filter.addAction("com.qingniu.scale.constant.BROADCAST_GET_REAL_TIME_WEIGHT");
        filter.addAction("com.qingniu.scale.constant.BROADCAST_GET_REAL_TIME_DATA");
        filter.addAction("com.qingniu.scale.constant.BROADCAST_GET_STORE_DATA");
        filter.addAction("com.qingniu.scale.constant.BROADCAST_GET_BATTERY_DATA");
        filter.addAction("com.qingniu.heightscale.ACTION_MEASURE_HEIGHT_FAIL");
        // 注册数据监听器
        LocalBroadcastManager.getInstance(appContext).registerReceiver(dataReceiver, filter);
    }

    /**
     * 注册蓝牙秤触发事件
     */
    public final void registerScaleReceiver() {
        // The filter covers connection state plus all the user management, visitor, sync and WSP
        // result actions; scaleEventReceiver must already exist.
        final IntentFilter filter = new IntentFilter();
        // 连接状态
        filter.addAction("com.qingniu.ble.BROADCAST_CONNECTION_STATE");
        // 获取到蓝牙秤的SN
        filter.addAction("com.qingniu.scale.constant.BROADCAST_GET_SN");
        filter.addAction("com.qingniu.scale.constant.BROADCAST_GET_USER_REGISTER_DATA");
        filter.addAction("com.qingniu.scale.constant.BROADCAST_VA_USER_REGISTER_DATA");
        filter.addAction("com.qingniu.scale.constant.BROADCAST_GET_USER_DELETE_DATA");
        filter.addAction("com.qingniu.scale.constant.BROADCAST_VA_USER_DELETE_DATA");
        filter.addAction("com.qingniu.scale.constant.BROADCAST_GET_USER_DEFINED_DELETE_DATA");
        // 接收到访客模式测量数据
        filter.addAction("com.qingniu.scale.constant.BROADCAST_GET_USER_VISIT_DATA");
        filter.addAction("com.qingniu.scale.constant.BROADCAST_VA_USER_VISIT_DATA");
        // 同步秤端的用户信息
        filter.addAction("com.qingniu.scale.constant.BROADCAST_ON_SYNC_USER_INFO_COMPLETE");
        filter.addAction("com.qingniu.scale.constant.BROADCAST_GET_WSP_BOW_LOCATION");
        filter.addAction("com.qingniu.scale.constant.BROADCAST_GET_WSP_BOW_SN");
        filter.addAction("com.qingniu.scale.constant.BROADCAST_GET_WSP_RESET_RESULT");
        filter.addAction("com.qingniu.scale.constant.BROADCAST_UPDATE_IDENTIFY_WEIGHT_RESULT");
        filter.addAction("com.qingniu.scale.constant.BROADCAST_SET_USER_SCALE_CONFIG_RESULT");
        // 注册蓝牙秤监听器
        LocalBroadcastManager.getInstance(appContext).registerReceiver(scaleEventReceiver, filter);
    }

    /**
     * 解析配置，并进行校验结果的通知
     */
    public final void parseConfigFile(String source, boolean isVerify, ErrorCallback callback) {
        // 解密
        source = YLPacker.b(source);
        // The decoded text is logged at debug level before it is parsed.
        Logger.debug(TAG, "decodeFileData：" + source);
        // 解析
        DecodedFileData fileData = FileParser.parse(source);
        // A null parse result ends with ERROR_INIT_FILE, before any appId or package check.
        if (fileData == null) {
            Logger.warn(TAG, "decodeFileData--解析出来的数据异常：" + source);
            lastResult = ResultCode.ERROR_INIT_FILE;
            callback.onFailure(lastResult.getCode(), lastResult.getMsg());
            return;
        }
        Logger.debug(TAG, "decodeFileData--fileData：" + fileData);
        // 检查数据的有效性，检查包名
        if (isVerify) {
            // On the verify path, a file older than the stored version, or one whose appId differs
            // from the stored appId, is not applied. notifyVerifyResult then reports based on the
            // state already held.
            if (FileConstants.fileVersion > fileData.getVersion()
                || !FileConstants.appId.equals(fileData.getAppId())) {
                notifyVerifyResult(callback);
                return;
            }
        }
        // appId校验不一致
        if (!this.appId.equalsIgnoreCase(fileData.getAppId())) {
            // The appId comparison ignores case here, but verifyPackage later uses an exact
            // comparison against FileConstants.appId.
            lastResult = ResultCode.ERROR_INVALIDATE_APP_ID;
        // 包名校验不为空
        } else if (!TextUtils.isEmpty(fileData.getPackageNames())
            // 包名校验不包含当前app的包名
            && !fileData.getPackageNames().contains(appContext.getPackageName())) {
            // 包名不允许
            lastResult = ResultCode.ERROR_PACKAGE_NAME;
        } else {
            // 保存文件数据
            FileConstants.setFileData(fileData);
            // 是否需要联网检查文件数据
            boolean isNeedFlushFile =
                    fileData.getVerifyMode() == 0 && !isVerify;
            // 设置允许包名集合
            allowedPackages.clear();
            // The allowed package list comes from the comma-separated field. An empty field leaves
            // the list empty, which verifyPackage treats as allowing every package.
            if (!TextUtils.isEmpty(fileData.getPackageNames())) {
                allowedPackages.addAll(Arrays
                    .asList(fileData.getPackageNames().split(",")));
            }
            // A network refresh happens only when the file's verify mode is 0 and this is not
            // already a verify pass. The callback is notified first, and fetchRemoteConfig may
            // reach notifyVerifyResult again through readConfigFile, so one initSdk can report
            // through the callback more than once.
            if (isNeedFlushFile) {
                Logger.info("decodeFileData--联网检查配置文件合法性");
                notifyVerifyResult(callback);
                // 请求进行数据初始化
                fetchRemoteConfig(appId, callback);
            } else {
                notifyVerifyResult(callback);
                Logger.info("decodeFileData--离线检查配置文件合法性");
            }
            return;
        }
        // Only the appId and package-name rejections reach this line; every other branch has
        // already reported and returned.
        callback.onFailure(lastResult.getCode(), lastResult.getMsg());
    }

    /**
     * 通知校验结果
     */
    public final void notifyVerifyResult(ErrorCallback callback) {
        // 验证包名，设置初始化结果
        verifyPackage(appId);
        // A successful check sets up the sync manager with default config and sets sdkInitialized
        // to true. Any other result leaves the flag false.
        if (lastResult.equals(ResultCode.OK)) {
            // 校验成功初始化同步文件
            SyncManager.getInstance().setConfig(
                SyncConfig.defaults().build());
            sdkInitialized = true;
            // 异步时间回调
            if (callback != null) {
                callback.onFailure(lastResult.getCode(), lastResult.getMsg());
            }
            Logger.info(TAG, "包名校验成功");
        } else {
            sdkInitialized = false;
            // 异步时间回调
            if (callback != null) {
                callback.onFailure(lastResult.getCode(), lastResult.getMsg());
            }
            Logger.info(TAG, "包名校验失败：" + lastResult.getMsg());
        }
    }

    /**
     * 拉取远程配置文件
     */
    public final void fetchRemoteConfig(String appId, ErrorCallback callback) {
        // 不允许在30分钟内重复的下载初始化文件
        boolean isDownInit =
                (System.currentTimeMillis() - cacheStore.getLong(appId, 0L))
                        >= 30L * 60L * 1000L;
        // Downloads are rate-limited per appId: the stored download time must be at least 30 × 60
        // × 1000 = 1,800,000 ms old. Example: a download 10 minutes ago skips the network and
        // re-reads the local file.
        if (isDownInit) {
            try {
                // 请求文件
                String source = ServerClient.requestConfig(appId);
                // 解密
                String decoded = YLPacker.b(source);
                Logger.warn(TAG, "请求结果:", decoded);
                // 处理错误码
                JSONObject jsonObject = new JSONObject(decoded);
                // The decoded response must be JSON with a string "code"; a missing key throws and
                // falls into the catch below.
                String code = jsonObject.getString("code");
                // "50000" is reported as an invalid appId and stops there. "20001" is thrown so
                // that the local file is used as the fallback.
                if (code.equalsIgnoreCase("50000")) {
                    lastResult = ResultCode.ERROR_INVALIDATE_APP_ID;
                    callback.onFailure(lastResult.getCode(), lastResult.getMsg());
                } else if (code.equalsIgnoreCase("20001")) {
                    Logger.warn(TAG,"请求服务器数据时，服务器提示频繁");
                    throw new Exception("请求服务器数据时，服务器提示频繁");
                } else {
                    // 请求文件时间
                    cacheStore.putLong(appId, System.currentTimeMillis());
                    // The raw response, not the decoded text, is written to the local file;
                    // readConfigFile decodes it again when it parses the file.
                    if (!FileStore.writeFile(appContext, source)) {
                        Logger.warn(TAG, "写文件到本地时出错");
                        throw new Exception("写文件到本地时出错");
                    }
                    // The freshly stored file is parsed with isLocal true, so parseConfigFile runs
                    // its version and appId checks and does not trigger another download.
                    readConfigFile(FileStore.getLocalFilePath(appContext), true, callback);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Logger.warn(TAG, "请求异常" + e.getLocalizedMessage());
                // With no local file to fall back on, the result comes from verifyPackage with
                // whatever config was applied earlier.
                if (!FileStore.hasLocalFile(appContext)) {
                    // 本地文件不存在
                    Logger.info(TAG, "在线模式，请求设备信息没有成功过；"
                        + "initSdk--" + e.toString());
                    notifyVerifyResult(callback);
                    return;
                }
                readConfigFile(FileStore.getLocalFilePath(appContext), true, callback);
            }
        } else {
            // Within the rate-limit window, the last stored file is parsed again in verify mode.
            readConfigFile(FileStore.getLocalFilePath(appContext), true, callback);
        }
    }

    /**
     * 读取配置文件内容并解析
     */
    public final void readConfigFile(String filePath, boolean isLocal, ErrorCallback callback) {
        // An invalid path, or a file that is empty after removing newlines and trimming, reports
        // ERROR_FIRST_DATA_FILE_URI. Only non-empty content goes on to parseConfigFile.
        if (!FileStore.checkFile(appContext, filePath)) {
            Logger.error(TAG, "initSdk--初始化文件地址错误,firstDataFilePath:" + filePath);
        } else {
            // Newline characters are removed so the encoded content is passed to the decoder as
            // one line.
            String content = FileStore.readFile(appContext, filePath).replaceAll("\\n", "").trim();
            Logger.info(TAG, "initSdk--初始化文件读取数据:" + content + "；isLocal：" + isLocal);
            if (content == null) {
                Logger.error(TAG, "initSdk--初始化文件地址错误");
            } else {
                if (!content.isEmpty()) {
                    parseConfigFile(content, isLocal, callback);
                    return;
                }
                Logger.error(TAG, "initSdk--初始化文件读取数据异常,数据为空");
            }
        }
        lastResult = ResultCode.ERROR_FIRST_DATA_FILE_URI;
        callback.onFailure(lastResult.getCode(), lastResult.getMsg());
    }

    /**
     * 验证appId和包名，结果保存在lastResult中
     */
    public final void verifyPackage(String appId) {
        // 默认是未初始化状态
        ResultCode result = ResultCode.ERROR_NOT_INIT_SDK;
        // The flag is cleared before checking; notifyVerifyResult sets it again only on OK.
        sdkInitialized = false;
        // 判断有效性
        if (appId == null || !appId.equals(FileConstants.appId)) {
            // appId 不一致
            result = ResultCode.ERROR_INVALIDATE_APP_ID;
            lastResult = result;
            return;
        }
        // 判断包名，如果允许包名为空集合，表示全部包名允许
        if (!allowedPackages.isEmpty()) {
            // An exact, case-sensitive match against the app's package name is required. The first
            // match ends the loop.
            String currentPackage = appContext.getPackageName();
            for (String packageName : allowedPackages) {
                if (packageName.equals(currentPackage)) {
                    result = ResultCode.OK;
                    break;
                }
            }
            if (result != ResultCode.OK) {
                // 包名不允许
                result = ResultCode.ERROR_PACKAGE_NAME;
                lastResult = result;
                return;
            }
        }

        // Reached when the appId matches and either the package list is empty or the package was
        // found, so both cases produce OK.
        result = ResultCode.OK;
        lastResult = result;
    }

    /**
     * Runs the file loading for initSdk. It loads only when the path is non-empty and an init
     * callback is stored, then clears the callback in onPostExecute.
     */
    public static class InitTask extends AsyncTaskBase<String, Integer, Void, BleApi> {

        public InitTask(BleApi manager) {
            super(manager);
        }

        @Override
        public void onPreExecute(BleApi manager) {
        }

        @Override
        public Void doInBackground(BleApi manager, String... params) {
            // An empty path or a missing callback is only logged, so the caller gets no result for
            // this run.
            if (TextUtils.isEmpty(params[0]) || getInitCallback(manager) == null) {
                Logger.warn("QNAsyncTask", "doInBackground中数据异常:" + params[0]);
                return null;
            } else {
                loadConfigFile(manager, params[0], false, getInitCallback(manager));
                return null;
            }
        }

        @Override
        public void onPostExecute(BleApi manager, Void o) {
            // Clearing the callback means a later task run would skip loading unless initSdk
            // stores a new callback first.
            setInitCallback(manager, null);
        }
    }

    /**
     * Holds the single instance that getInstance returns. The application context it keeps lives
     * as long as the process.
     */
    @SuppressLint("StaticFieldLeak")
    public static class InstanceHolder {
        public static BleApi instance;

        public static BleApi getInstance() {
            return instance;
        }

        public static void init(Context context) {
            createInstance(context);
        }

        public static void createInstance(Context context) {
            // Created only once; later contexts are ignored.
            if (instance == null) {
                instance = new BleApi(context);
            }
        }
    }

    /**
     * 主线程消息处理
     */
    public static class ContextHandler extends Handler {

        /**
         * The context is held through a weak reference, so the handler does not keep it from being
         * collected.
         */
        public final WeakReference<Context> mContextRef;

        /**
         * @param context 使用弱引用持有，避免内存泄漏
         */
        public ContextHandler(Context context) {
            mContextRef = new WeakReference<>(context);
        }

        /**
         * No messages are handled; the handler is only used to post runnables such as the delayed
         * disconnect callback.
         */
        @Override public void handleMessage(Message msg) {
        }
    }

}
