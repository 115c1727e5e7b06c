/*
 * Runs one BLE session with a WSP-protocol scale as a process-wide singleton. connect stores the
 * user, device and Wi-Fi info and starts the base-class connection. onConnected then starts an OTA
 * update, a Wi-Fi scan, or time, time-zone and location setup followed by user sync. Incoming
 * characteristic data goes through onCharacteristicResult to either the OTA session or
 * WspDataProcessor, which call back into the callback methods here; most of those forward to the
 * WspBroadcaster in eventSink, and only while it exists. Other components send commands by local
 * broadcast, and onDestroy clears the processor, flags and receiver and resets the singleton.
 */
package scale.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.sdk.ble.base.manager.BaseServiceManager;
import ble.core.gatt.base.BaseGattManager;
import app.bluetooth.report.error.ErrorReporter;
import common.log.Logger;
import app.scale.bean.DeviceConfig;
import app.scale.bean.FeatureFlags;
import app.scale.bean.IndicateConfig;
import app.scale.bean.OtaInfo;
import app.scale.bean.ScaleDevice;
import app.scale.bean.ScaleMeasuredBean;
import app.scale.bean.UserInfo;
import app.scale.bean.WifiInfo;
import scale.ble.uuid.ScaleUuids;
import sdk.scale.device.decode.protocol.ota.OtaCallback;
import sdk.scale.device.decode.protocol.ota.OtaHandler;
import sdk.scale.device.decode.protocol.ota.OtaSession;
import app.scale.config.ConfigManager;
import app.sdk.scale.registry.ProcessorRegistry;
import app.scale.config.UserListCache;
import sdk.scale.device.wsp.command.WspCommander;
import sdk.scale.device.wsp.handler.WspBroadcaster;
import sdk.scale.device.wsp.handler.WspCallback;
import sdk.scale.device.wsp.handler.WspDataProcessor;
import sdk.scale.device.wsp.model.request.TimeSyncData;
import sdk.scale.device.wsp.model.request.UserDeleteItem;
import sdk.scale.device.wsp.model.request.UserInfoModify;
import sdk.scale.device.wsp.model.result.DeleteUserResult;
import sdk.scale.device.wsp.model.result.RegisterUserResult;
import sdk.scale.device.wsp.model.result.UserAccessResult;
import sdk.scale.device.wsp.util.UserPacketEncoder;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Implements the BLE, WSP and OTA callback interfaces itself, so the connection helper, the data
 * processor and the OTA session all report back into this one object.
 */
public class ScaleWspBleServiceManager extends BaseServiceManager implements ScaleBleManager.BleCallback, WspCallback, OtaCallback {
    private static final String TAG = "ScaleWspBleServiceManager";

    /**
     * Set only in connect. onConnected, onMeasureStart, syncUserState and others dereference
     * userInfo and scaleDevice directly, so they expect connect to have run first with non-null
     * arguments.
     */
    public UserInfo userInfo;
    public ScaleDevice scaleDevice;
    /**
     * Copied from the device in connect. When non-null, onConnected defers its work by 2000 ms
     * instead of syncing users at once, and onDeleteResult leaves a dual-mode scale's sync to
     * onWifiConfigured.
     */
    public WifiInfo wifiInfo;
    /**
     * Created in initDataProcessor and set to null in onDestroy. While it is null,
     * onCharacteristicResult drops incoming data and commandReceiver refuses every command.
     */
    public WspDataProcessor dataProcessor;
    /**
     * Assigned only by startOta. While it is null, notifications and MTU changes skip the OTA
     * path.
     */
    public OtaHandler otaHandler;
    public WspCommander wspCommander;
    public WspBroadcaster eventSink;
    public ScaleBleManager helper;
    /**
     * Reported by onServicesDiscovered. onConnected starts an OTA update only while it is true.
     */
    public boolean otaSupported;
    public UserAccessResult accessResult;
    /**
     * Reported by onVendorWriteResult and passed along with every user-entry event.
     */
    public boolean supportsCustom;

    /* 不设置自定义协议的注册的标志位 */
    public boolean noSetCustom;

    /* wsp注册的标记 */
    public boolean registerMode;

    /**
     * True from startWifiScan in onConnected until onWifiScanComplete. While it is true, the
     * delayed task in onConnected skips processWifiInfo, and onWifiScanComplete does that step
     * instead.
     */
    public boolean wifiScanning;

    /**
     * Registers commandReceiver for the single command action. onDestroy unregisters it, so a
     * receiver exists only between construction and teardown.
     */
    public ScaleWspBleServiceManager(Context c) {
        super(c);

        IntentFilter filter = new IntentFilter();
        filter.addAction("action_send_wsp_cmd");
        LocalBroadcastManager.getInstance(c).registerReceiver(commandReceiver, filter);
    }

    /**
     * Cleared at the end of onDestroy, so the next getInstance call constructs a new manager and
     * registers the receiver again.
     */
    public static ScaleWspBleServiceManager instance;

    /**
     * Returns the existing manager while one exists. The Context passed on later calls is ignored.
     */
    public static ScaleWspBleServiceManager getInstance(Context c) {
        if (instance == null) {
            instance = new ScaleWspBleServiceManager(c);
        }
        return instance;
    }

    @Override
    public BaseGattManager getCommandHandler() {
        // initDataProcessor builds wspCommander from the helper field directly, so it gets
        // whatever this method has stored by then.
        if (helper == null) {
            helper = new ScaleBleManager(context);
        }
        return helper;
    }

    @Override
    public void initDataProcessor() {
        super.initDataProcessor();
        dataProcessor = new WspDataProcessor(scaleDevice, userInfo, this);
        wspCommander = new WspCommander(helper);
        ProcessorRegistry.getInstance().setProcessor(dataProcessor);
    }

    /**
     * The int extra "extra_wsp_cmd_type" selects one WspCommander call. A missing or empty payload
     * is logged and nothing is sent, and a type value with no case does nothing.
     */
    public BroadcastReceiver commandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }

            String action = intent.getAction();
            if (TextUtils.isEmpty(action)) {
                return;
            }

            switch (action) {
                case "action_send_wsp_cmd":
                    int cmdType = intent.getIntExtra("extra_wsp_cmd_type", 0);
                    // Commands are dropped, not queued, while the scale is disconnected or after
                    // onDestroy has cleared the processor.
                    if (!connected || wspCommander == null || dataProcessor == null) {
                        Logger.debug(TAG, "发送双模称交互命令，但是双模称未连接");
                        return;
                    }

                    switch (cmdType) {
                        case 800:
                            TimeSyncData timeSyncData = intent.getParcelableExtra("extra_type_sync_time");
                            if (timeSyncData != null) {
                                wspCommander.syncTime(timeSyncData.getTime());
                            } else {
                                Logger.debug(TAG, "设置时间，但是传递的对象为空");
                            }
                            break;

                        case 801:
                            // -1 marks a missing extra. A valid secret is both sent and stored on
                            // userInfo through setSecret.
                            int secret = intent.getIntExtra("extra_type_user_register", -1);
                            if (secret != -1) {
                                wspCommander.registerUser(secret);
                                userInfo.setSecret(secret);
                            } else {
                                Logger.debug(TAG, "注册用户，但是传递参数为空");
                            }
                            break;

                        case 802:
                            UserDeleteItem userDeleteItem = intent.getParcelableExtra("extra_type_user_visit");
                            if (userDeleteItem != null) {
                                wspCommander.sendUserAccess(userDeleteItem.getUserId(), userDeleteItem.getUserType());
                            } else {
                                Logger.debug(TAG, "访问用户，但是传递参数为空");
                            }
                            break;

                        case 813:
                            // A missing extra and an empty list are treated the same way: nothing
                            // is sent.
                            ArrayList<UserDeleteItem> userArrayList = intent.getParcelableArrayListExtra("extra_type_user_list_delete");
                            if (userArrayList != null && !userArrayList.isEmpty()) {
                                Logger.debug(TAG, "删除多个用户，userArrayList=" + userArrayList.toString());
                                wspCommander.deleteUsers(userArrayList);
                            } else {
                                Logger.debug(TAG, "删除多个用户，但是传递对象为空");
                            }
                            break;

                        case 814:
                            UserInfoModify userInfoModify = intent.getParcelableExtra("extra_type_user_info_modify");
                            if (userInfoModify != null) {
                                wspCommander.modifyUserInfo(userInfoModify);
                            } else {
                                Logger.debug(TAG, "修改用户信息，但是传递对象为空");
                            }
                            break;

                        case 815:
                            wspCommander.requestUserList();
                            break;

                        case 816:
                            // Uses the same empty check as the previous case, but sends
                            // deleteUserSlots instead of deleteUsers.
                            ArrayList<UserDeleteItem> deleteUserArrayList = intent.getParcelableArrayListExtra("EXTRA_TYPE_USER_DEFINED_LIST_DELETE");
                            if (deleteUserArrayList != null && !deleteUserArrayList.isEmpty()) {
                                Logger.debug(TAG, "自定义删除多个用户，deleteUserArrayList=" + deleteUserArrayList.toString());
                                wspCommander.deleteUserSlots(deleteUserArrayList);
                            } else {
                                Logger.debug(TAG, "自定义删除多个用户，但是传递对象为空");
                            }
                            break;

                        case 817:
                            wspCommander.sendUserRefresh();
                            break;

                        case 809:
                            wspCommander.readWeightFeature();
                            Logger.debug(TAG, "读取用户体重特征值");
                            break;

                        case 810:
                            wspCommander.readBodyCompositionFeature();
                            Logger.debug(TAG, "读取人体成分特征值");
                            break;

                        case 818:
                            // A missing extra defaults to 0, and a weight of 0 sends nothing. A
                            // nonzero record goes out under the current user's userIndex.
                            double record = intent.getDoubleExtra("EXTRA_TYPE_UPDATE_MEASURE_RECORD", 0);
                            if (0 != record) {
                                wspCommander.updateMeasureRecord(userInfo.getUserIndex(), record);
                            } else {
                                Logger.debug(TAG, "自定义更新用户最新测量记录，但是传递体重为0");
                            }
                            break;

                        case 819:
                            // Both values must be nonzero. Missing extras default to 0, so a
                            // command with only one of the two extras is rejected and logged.
                            int version = intent.getIntExtra("EXTRA_TYPE_START_OTA_VERSION", 0);
                            long other = intent.getLongExtra("EXTRA_TYPE_START_OTA_OTHER", 0);
                            if (version != 0 && other != 0) {
                                wspCommander.startCustomOta(version, other);
                            } else {
                                Logger.debug(TAG, "自定义OTA升级命令参数错误，version=" + version + ",other=" + other);
                            }
                            break;
                    }
                    break;

                default:
                    break;
            }
        }
    };

    @Override
    public void onOtaData(UUID uuid, byte[] data) {
        helper.writeData(uuid, data);
    }

    @Override
    public void sendByteCommand(byte command) {
        wspCommander.sendByte(command);
    }

    @Override
    public void sendRawData(byte[] data) {
        wspCommander.sendRawData(data);
    }

    /**
     * A null user or device tears down instead of connecting. With no helper yet, the full
     * onDestroy runs; otherwise only the helper is disconnected and the singleton stays.
     */
    public void connect(Context context, ScaleDevice device, UserInfo user) {
        if (user == null || device == null) {
            if (helper == null) {
                onDestroy();
            } else {
                helper.disconnect();
            }
            return;
        }
        this.userInfo = user;
        this.scaleDevice = device;
        this.deviceAddress = device.getMac();
        this.wifiInfo = device.getWifiInfo();
        Logger.debug(TAG, "wsp连接传入的用户信息：" + user.toString());
        Logger.debug(TAG, "wsp连接传入的秤端信息：" + device.toString());
        // eventSink is reused across connects and only its device address is updated. It is
        // rebuilt after onDestroy has set it to null.
        if (null == eventSink) {
            eventSink = new WspBroadcaster(deviceAddress, this.context);
        } else {
            eventSink.setDeviceAddress(deviceAddress);
        }
        connectDevice(deviceAddress);
    }

    public void disconnect() {
        // Full teardown, which also unregisters the command receiver and clears the singleton. A
        // later session needs a fresh getInstance.
        onDestroy();
    }

    @Override
    public void onMeasureStart() {
        // The prepare command always goes out, and before the optional user-entry event.
        wspCommander.prepareMeasure();
        // The user-entry event needs a customized user, a scale that is not BLE dual mode, and a
        // access result of 1. accessResult is assigned only in onAccessResult, and only while
        // eventSink exists.
        if (userInfo.isChangeUser() && eventSink != null && !scaleDevice.isBleDualMode()
            && accessResult.getResult() == 1) {
            eventSink.sendUserEntry(userInfo.getUserName(), userInfo.getUserIndex(), supportsCustom);
        }
    }

    public void sendUser(ScaleMeasuredBean measurement) {
        wspCommander.sendUser(measurement);
    }

    @Override
    public void onStop() {
        if (eventSink != null) {
            eventSink.sendStop();
        }
    }

    @Override
    public void onDisconnect() {
        wspCommander.sendDisconnect();
    }

    @Override
    public void onWifiScanComplete() {
        // Stops the scan and clears the flag, then processes the Wi-Fi info that the delayed task
        // in onConnected skipped while the scan was running.
        wspCommander.stopWifiScan();
        wifiScanning = false;
        if (wifiInfo != null) {
            dataProcessor.processWifiInfo(wifiInfo);
        }
    }

    @Override
    public void onPowerState(boolean on) {
        // Power on requests a larger MTU, which then drives OTA packets through onMtuSizeChanged.
        // Power off is handled like a stop.
        if (on) {
            helper.requestLargeMtu();
        } else {
            onStop();
        }
    }

    @Override
    public void onServicesDiscovered(boolean otaSupported) {
        this.otaSupported = otaSupported;
    }

    /**
     * Three cases are handled. A measure user gets fixed values. An unregistered user has userIndex
     * -1. A registered user with an index gets access or a modify. Pending deletions in
     * UserListCache are sent instead of registration or access whenever present.
     */
    public final void syncUserState() {
        if (userInfo == null) {
            Logger.debug("wsp传入用户对象为空,不进行用户访问等操作");
            return;
        }

        // noSetCustom is only ever set here and is cleared by onSupportReply or onDestroy, so it
        // lasts until the next support reply. registerMode is recomputed on every call. For
        // example, a non-visitor with userIndex -1 sets both to true, while a visitor leaves
        // noSetCustom unchanged and sets registerMode to false.
        if (!userInfo.isVisitor() && userInfo.getUserIndex() == -1) {
            noSetCustom = true;
            Logger.debug("设置 noSetCustom true");
        }
        registerMode = !userInfo.isVisitor() && userInfo.getUserIndex() == -1;
        Logger.debug("更新isRegister " + registerMode);

        // With device-info support, the unit is sent later from onSupportReply using the scale's
        // alpha flag. Otherwise it is sent now with isAlpha false, so a configured 16 becomes 2.
        if (scaleDevice.supportsDeviceInfoRead()) {
            Logger.debug(TAG, "秤端支持读取设备信息, 准备读取支持的具体信息");
            wspCommander.readDeviceInfo();
        } else {
            Logger.debug(TAG, "秤端不支持读取设备信息，如果设置了仅显示st单位，默认转lb");
            DeviceConfig deviceConfig = ConfigManager.getInstance().getConfig();
            if (deviceConfig != null) {
                int unitType = deviceConfig.getUnit();
                sendUnit(convertUnit(unitType, false));
            }
        }

        if (userInfo.isVisitor()) {
            // 测量用户使用固定值 170 和 9999
            if (!userInfo.isChangeUser()) {
                wspCommander.sendUserAccess(170, 9999);
            } else {
                userInfo.setUserIndex(170);
                userInfo.setSecret(9999);
                wspCommander.modifyUserInfo(UserPacketEncoder.encode(userInfo));
            }
        } else if (userInfo.getUserIndex() == -1) {
            // An unregistered user with a secret registers, unless deletions are pending.
            // Deletions take precedence, and for a non-WSP scale registration then follows in
            // onDeleteResult.
            if (-1 != userInfo.getSecret()) {
                List<UserDeleteItem> list = UserListCache.getInstance().getList();
                if (list == null || list.isEmpty()) {
                    wspCommander.registerUser(userInfo.getSecret());
                } else {
                    // The entries are copied before the cached list is cleared in place and the
                    // cache is set to null. A later sync therefore does not resend the same
                    // deletions.
                    ArrayList<UserDeleteItem> deleteUserList = new ArrayList<>();
                    deleteUserList.addAll(list);
                    list.clear();
                    UserListCache.getInstance().setList(null);
                    wspCommander.deleteUserSlots(deleteUserList);
                }
            } else {
                List<UserDeleteItem> list = UserListCache.getInstance().getList();
                if (list != null && !list.isEmpty()) {
                    ArrayList<UserDeleteItem> deleteUserList = new ArrayList<>();
                    deleteUserList.addAll(list);
                    list.clear();
                    UserListCache.getInstance().setList(null);
                    wspCommander.deleteUserSlots(deleteUserList);
                }
            }
            // Unregistered users return before finishSetup, so no name, indicate config or feature
            // read is sent for them from here.
            return;
        } else if (-1 != userInfo.getSecret()) {
            List<UserDeleteItem> list = UserListCache.getInstance().getList();
            if (list == null || list.isEmpty()) {
                if (!userInfo.isChangeUser()) {
                    wspCommander.sendUserAccess(userInfo.getUserIndex(), userInfo.getSecret());
                } else {
                    wspCommander.modifyUserInfo(UserPacketEncoder.encode(userInfo));
                }
            } else {
                ArrayList<UserDeleteItem> deleteUserList = new ArrayList<>();
                deleteUserList.addAll(list);
                list.clear();
                UserListCache.getInstance().setList(null);
                wspCommander.deleteUserSlots(deleteUserList);
            }
        }

        // Reached for measure users and for registered users. A registered user whose secret is -1
        // sends nothing above but still finishes setup.
        finishSetup();
    }

    // 把配置里的单位值转换成秤端使用的单位值
    public final int convertUnit(int unitType, boolean isAlpha) {
        if (unitType == 8) {
            unitType = 3;
        } else if (unitType == 16) {
            if (isAlpha) {
                unitType = 5;
            } else {
                unitType = 2;
            }
        }
        return unitType;
    }

    /**
     * Does nothing unless the scale is a WSP device. userIndex 0 and -1 both skip the name.
     */
    public final void sendDeviceInfo() {
        if (scaleDevice != null && scaleDevice.isWspDevice()) {
            // The name goes out only for a positive userIndex with a non-null name. The length passed
            // is String.length(), which counts UTF-16 chars, not encoded bytes.
            if (userInfo.getUserIndex() > 0 && userInfo.getUserName() != null) {
                wspCommander.sendUserName(userInfo.getUserIndex(), userInfo.getUserName().length(), userInfo.getUserName());
            }

            // The indicate settings are sent whenever the user has them, independently of whether
            // the name was sent.
            IndicateConfig indicate = userInfo.getIndicateConfig();
            if (indicate != null) {
                wspCommander.sendIndicateConfig(0, indicate);
            }
        }
    }

    public final void finishSetup() {
        // Sends the device info first, then reads the body-composition feature.
        sendDeviceInfo();
        wspCommander.readBodyCompositionFeature();
    }

    @Override
    public void onUserChanged() {
        if (eventSink != null) {
            eventSink.sendUserChanged();
        }
    }

    @Override
    public void onMeasureState(int newState) {
        Logger.info(TAG, "onMeasureStateChange--newState:" + newState);
        // Measure-state events are dropped while disconnected. The other forwarding callbacks
        // check only that eventSink exists.
        if (!connected) {
            return;
        }

        if (eventSink != null) {
            eventSink.sendMeasureState(newState);
        }
    }

    @Override
    public void onMeasuringChanged(boolean isBegin) {
        if (eventSink != null) {
            eventSink.sendMeasuring(isBegin);
        }
    }

    @Override
    public void onWeightReported(double weight) {
        // Only visitor (measure) users get stable-weight broadcasts. For registered users this
        // event is silent.
        if (userInfo.isVisitor() && eventSink != null) {
            eventSink.broadcastStableWeight(weight);
        }
    }

    @Override
    public void onSensorValue(double weight, double weightLeft) {
        if (eventSink != null) {
            eventSink.sendRealTimeWeight(weight, weightLeft);
        }
    }

    @Override
    public void onRecordResult(boolean success) {
        if (eventSink != null) {
            eventSink.broadcastIdentifyWeight(success);
        }
    }

    @Override
    public void onIndicateResult(boolean success) {
        if (eventSink != null) {
            eventSink.broadcastScaleConfig(success);
        }
    }

    @Override
    public void onRegisterResult(RegisterUserResult result) {
        if (eventSink != null) {
            eventSink.sendRegisterResult(result);
        }
    }

    @Override
    public void onBodyCompositionResult(double weightKg, boolean adult, double impedance) {
        if (eventSink != null) {
            eventSink.sendBodyComposition(weightKg, adult, impedance);
        }
    }

    @Override
    public void onWifiNetwork(WifiInfo network) {
        if (eventSink != null) {
            eventSink.sendWifiNetwork(network);
        }
    }

    @Override
    public void onSupportReply(FeatureFlags flags) {
        // Sends the unit using the scale's alpha flag, so a configured 16 becomes 5 when alpha is
        // set. Then either the register packet goes out with these flags, or, when noSetCustom is
        // set, the flag is reset so that only this one reply skips it.
        Logger.debug(TAG, "秤端回复支持读取设备信息, 准备改变秤体单位");
        DeviceConfig deviceConfig = ConfigManager.getInstance().getConfig();
        if (deviceConfig != null) {
            int unitType = deviceConfig.getUnit();
            sendUnit(convertUnit(unitType, flags.getAlpha()));
        }
        eventSink.sendReady();

        if (!noSetCustom) {
            wspCommander.sendRegister(UserPacketEncoder.encode(userInfo), flags);
        } else {
            noSetCustom = false;
            Logger.debug(TAG, "是注册 不设置开关");
        }
    }

    /**
     * Intentionally left empty: added users produce no event here.
     */
    @Override
    public void onUserAdded(ScaleMeasuredBean user) {
    }

    @Override
    public void flushUserList() {
        // Broadcasts any measures pending in the processor as stored measures, then clears the
        // pending list so a later flush does not send them again.
        super.flushUserList();
        if (dataProcessor != null) {
            List<ScaleMeasuredBean> pendingMeasures = dataProcessor.getPendingMeasures();
            if (!pendingMeasures.isEmpty()) {
                onStoredMeasures(pendingMeasures);
                dataProcessor.getPendingMeasures().clear();
            }
        }
    }

    @Override
    public void onConnectReady() {
        // Starts the user sync once the connection reports ready.
        syncUserState();
    }

    @Override
    public void onWifiConfigured() {
        // Resyncs only when Wi-Fi info exists and the scale is WSP or dual mode. This is the sync
        // that onDeleteResult and the delayed task in onConnected leave to this callback.
        if (wifiInfo != null && (scaleDevice.isWspDevice() || scaleDevice.isBleDualMode())) {
            syncUserState();
        }
    }

    @Override
    public void onDeleteResult(DeleteUserResult result) {
        if (eventSink != null) {
            eventSink.sendDeleteResult(result);
        }
        // For non-WSP scales, access or registration is sent here, after the delete result. A
        // dual-mode scale with Wi-Fi info returns early, and onWifiConfigured runs its sync
        // instead. A secret of -1 sends nothing.
        if (scaleDevice != null && !scaleDevice.isWspDevice()) {
            if (scaleDevice.isBleDualMode()) {
                if (wifiInfo != null) {
                    return;
                }
            }

            if (-1 != userInfo.getSecret()) {
                if (userInfo.getUserIndex() != -1) {
                    if (!userInfo.isChangeUser()) {
                        wspCommander.sendUserAccess(userInfo.getUserIndex(), userInfo.getSecret());
                    } else {
                        wspCommander.modifyUserInfo(UserPacketEncoder.encode(userInfo));
                    }
                } else {
                    wspCommander.registerUser(userInfo.getSecret());
                }
            }
        }
    }

    @Override
    public void onVendorWriteResult(boolean supportsCustom) {
        // Stored for later user-entry events from onMeasureStart and notifyMeasureReady.
        this.supportsCustom = supportsCustom;
    }

    @Override
    public void onAccessResult(UserAccessResult result) {
        if (eventSink != null) {
            // accessResult changes only while eventSink exists. onMeasureStart and
            // notifyMeasureReady read it.
            accessResult = result;
            eventSink.sendAccessResult(result);
        }
    }

    @Override
    public void onBatteryLevel(int level) {
        if (eventSink != null) {
            eventSink.sendBatteryLevel(level);
        }
    }

    @Override
    public void onErrorCode(int code) {
        // Error codes are reported even when eventSink is null.
        ErrorReporter.report(context, code);
    }

    @Override
    public void onSerialNumber(String sn) {
        if (eventSink != null) {
            eventSink.sendSn(sn);
        }
    }

    @Override
    public void onMeasureComplete(ScaleMeasuredBean measurement, boolean isGuest) {
        if (eventSink != null) {
            // The refresh command goes out before the measurement is broadcast.
            if (scaleDevice != null && scaleDevice.needsUserRefresh()) {
                wspCommander.sendUserRefresh();
            }
            eventSink.sendMeasurement(measurement, scaleDevice.getWeightUnit(), isGuest);
        }
    }

    @Override
    public void onStoredMeasures(List<ScaleMeasuredBean> measures) {
        if (eventSink != null) {
            eventSink.sendStoredMeasures(measures, scaleDevice.getWeightUnit());
        }
    }

    @Override
    public void notifyMeasureReady() {
        // Unlike onMeasureStart, this checks only that the access result equals 1. It does not
        // check whether the user is customized or whether the scale is dual mode.
        if (accessResult.getResult() == 1) {
            eventSink.sendUserEntry(userInfo.getUserName(), userInfo.getUserIndex(), supportsCustom);
        }
    }

    @Override
    public void onHistoryLoaded() {
        if (eventSink != null) {
            eventSink.sendHistoryLoaded();
        }
    }

    @Override
    public void onConnected() {
        // The branches form a priority order. An OTA update preempts everything else, and a Wi-Fi
        // scan preempts time, location and user sync. Otherwise time is always sent, and the time
        // zone is added for WSP or stored-data scales that need it.
        super.onConnected();
        OtaInfo ota = scaleDevice.getOtaInfo();
        if (ota != null) {
            byte[] rom = ota.getOtaPackage();
            int version = ota.getOtaVersion();
            // OTA needs the OTA characteristics reported in onServicesDiscovered, a non-null package
            // and a positive version.
            if (otaSupported && rom != null && version > 0) {
                // Returns right after starting OTA, so no user sync runs during an update.
                startOta(version, rom);
                return;
            }
        }

        if (scaleDevice.isWifiScanSupported()) {
            wspCommander.startWifiScan();
            wifiScanning = true;
            Logger.debug(TAG, "wsp秤开启了wifi扫描");
            return;
        }

        wspCommander.syncTime(new Date());
        if ((scaleDevice.isWspDevice() || scaleDevice.supportsStoredData()) && scaleDevice.needsTimeSync()) {
            wspCommander.syncTimeZone();
        }

        if (scaleDevice != null && scaleDevice.isWspDevice()) {
            String latitude = scaleDevice.getLatitude();
            String longitude = scaleDevice.getLongitude();
            // Location is sent only when both values are non-empty and valid. Note that longitude
            // is passed first.
            if (!TextUtils.isEmpty(latitude) && !TextUtils.isEmpty(longitude)) {
                if (UserPacketEncoder.isValidCoordinate(latitude) && UserPacketEncoder.isValidCoordinate(longitude)) {
                    wspCommander.sendLocation(longitude, latitude);
                } else {
                    Logger.debug(TAG, "wsp秤zento定制版收到的经纬度格式错误，lat=" + latitude + ",lon=" + longitude);
                }
            }
        }

        // Without Wi-Fi info the user sync runs now. With Wi-Fi info, the sync waits for
        // onWifiConfigured, and the delayed task only flushes pending deletions and processes the
        // Wi-Fi info.
        if (wifiInfo == null) {
            syncUserState();
        } else {
            // If the base class provides no handler, nothing is scheduled and neither step runs.
            if (handler != null) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The check on dataProcessor makes the task do nothing if onDestroy ran
                        // during the 2000 ms delay.
                        if (dataProcessor != null) {
                            List<UserDeleteItem> list = UserListCache.getInstance().getList();
                            if (list != null && !list.isEmpty()) {
                                ArrayList<UserDeleteItem> deleteUserList = new ArrayList<>();
                                deleteUserList.addAll(list);
                                list.clear();
                                UserListCache.getInstance().setList(null);
                                wspCommander.deleteUserSlots(deleteUserList);
                            }
                            if (!wifiScanning) {
                                dataProcessor.processWifiInfo(wifiInfo);
                            }
                        }
                    }
                }, 2000);
            }
        }
    }

    @Override
    public void onDestroy() {
        // The processor is cleared first, so data arriving during teardown is dropped by
        // onCharacteristicResult.
        dataProcessor = null;
        ProcessorRegistry.getInstance().setProcessor(null);
        if (helper != null) {
            helper.disableNotifications();
        }
        // The disconnect happens only while connected. The flag is then forced to false in either
        // case.
        if (connected) {
            helper.disconnect();
        }
        connected = false;

        if (eventSink != null) {
            // Listeners get a final measure state of 0 before eventSink is dropped. After this
            // line, no event can reach them.
            eventSink.sendMeasureState(0);
        }
        deviceAddress = null;
        eventSink = null;
        /* noSetCustom清除标志位*/
        noSetCustom = false;
        registerMode = false;

        // The receiver is unregistered here, and instance is cleared last. A later getInstance
        // call therefore constructs and registers a new manager.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(commandReceiver);
        Logger.debug("秤连接服务onDestroy");
        super.onDestroy();
        instance = null;
    }

    public void startOta(int version, byte[] rom) {
        // The session is created before the start command is sent, so the scale's replies on the
        // OTA characteristics find it. The length sent is the package size in bytes.
        otaHandler = new OtaSession(scaleDevice, rom, this);
        wspCommander.sendOtaStart(version, rom.length);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // The OTA session sees each notification first. The same characteristic then also goes
        // through the common result path below.
        if (otaHandler != null) {
            otaHandler.onCharacteristicChanged(gatt, characteristic);
        }
        // Notifications carry the scale's data and answers, decoded like read and write results.
        onCharacteristicResult(characteristic, helper.pendingResultCode);
    }

    @Override
    public void onOtaComplete() {
        if (eventSink != null) {
            eventSink.sendOtaComplete();
        }
    }

    @Override
    public void onMtuSizeChanged(int size) {
        // Each MTU change updates the session's size and asks it to send its next packet. With no
        // session, the change is ignored.
        if (otaHandler != null) {
            otaHandler.onMtuSizeChanged(size);
            otaHandler.sendNext();
        }
    }

    @Override
    public void onSyncComplete() {
        if (eventSink != null) {
            // Always reports success (true) together with the current user's id and index.
            eventSink.broadcastSyncComplete(userInfo.getUserId(), userInfo.getUserIndex(), true);
        }
    }

    @Override
    public void onCharacteristicResult(BluetoothGattCharacteristic characteristic, int status) {
        // Input is rejected in order: a null characteristic, an empty or null value, then a
        // missing processor. Data on any of the four OTA UUIDs goes to otaHandler, and everything
        // else goes to the WSP processor.
        if (characteristic == null) {
            return;
        }

        byte[] value = characteristic.getValue();
        if (value == null || value.length == 0) {
            return;
        }
        if (dataProcessor == null) {
            return;
        }

        Logger.debug(TAG, "收到秤数据:" + Logger.toHex(value));
        UUID uuid = characteristic.getUuid();
        if (ScaleUuids.otaCommandUuid.equals(uuid) || ScaleUuids.otaDataUuid.equals(uuid)
            || ScaleUuids.otaStatusUuid.equals(uuid) || ScaleUuids.otaExtraUuid.equals(uuid)) {
            Logger.debug(TAG, "进入ota解析逻辑：" + uuid.toString());
            otaHandler.onData(uuid, characteristic.getValue());
        } else {
            Logger.debug(TAG, "进入wsp解析逻辑");
            dataProcessor.processCharacteristic(characteristic, status);
        }
    }

    public void sendUnit(int unit) {
        // Callers pass the output of convertUnit, so the value is already in the scale's unit
        // numbering.
        wspCommander.setUnit(unit);
    }
}
