/*
 * Connects a Flutter method channel and event channel to the BleApi scale SDK. onMethodCall routes
 * init, startScan, stopScan, connect, disconnect and destroy to handlers that call the SDK and
 * answer at once with a boolean. SDK callbacks become BleEvent values pushed through the event
 * sink. The expected order is init, then startScan to fill the devices list, then connect with a
 * MAC from that list. The scanning, connecting and registration flags and the devices list are
 * shared between the handlers and the SDK callbacks, and they gate repeated requests.
 */
package flutter.qn.ble;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import app.callback.DeviceCallback;
import app.callback.DeviceEventListener;
import app.callback.ErrorCallback;
import app.callback.ProtocolCallback;
import app.constant.BodyGoal;
import app.constant.BodyShape;
import app.constant.ResultCode;
import app.scale.receiver.BleApi;
import app.scale.receiver.BroadcastDevice;
import app.scale.receiver.DeviceConfig;
import app.scale.receiver.MeasureRecord;
import app.scale.receiver.ScaleDevice;
import app.scale.receiver.ScaleEvent;
import app.scale.receiver.ScaleUser;
import app.scale.receiver.ScaleUserConfig;
import app.scale.receiver.StoredRecord;
import app.scale.receiver.WifiConfig;

import common.log.Logger;
import flutter.qn.ble.event.BleEvent;
import flutter.qn.ble.event.BleEventType;
import flutter.qn.ble.util.BirthdayConverter;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.List;

public class QnBleHandler implements MethodChannel.MethodCallHandler, EventChannel.StreamHandler {
    public final String tag = QnBleHandler.class.getSimpleName();
    /**
     * Set once the discovery listener is attached, so startScan attaches it, and clears devices,
     * only on the first scan after construction or destroy.
     */
    public boolean listenerRegistered = false;
    public Context context;
    public EventChannel.EventSink eventSink;
    /**
     * SDK entry point fetched in the constructor; every request and listener registration goes
     * through it.
     */
    public BleApi scaleManager;
    /**
     * Set by startScan and cleared by the discovery listener's onReady or onCode, by
     * startDiscovery's failure callback, or by destroy; startScan refuses while it is set, and
     * stopScan does not clear it.
     */
    public boolean scanning = false;
    public boolean connecting = false;
    /**
     * Guards setDataListener so the data and connection listeners are attached once, until destroy
     * resets it.
     */
    public boolean dataListenerRegistered = false;

    /**
     * Devices reported by the discovery listener, each added once as judged by equals; connect
     * finds its target here by MAC, so a device must be discovered before it can be connected.
     */
    public List<ScaleDevice> devices = new ArrayList<>();
    public QnBleHandler(Activity activity, FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        // Holds the application context rather than the activity, and uses it to fetch the SDK
        // instance.
        this.context = activity.getApplicationContext();
        scaleManager = BleApi.getInstance(context);
    }
    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        // Stores the sink that sendEvent writes to; events raised before a listener subscribes are
        // discarded, not queued.
        Log.d(tag, "EventChannel onListen arguments:" + arguments);
        this.eventSink = events;
    }
    @Override
    public void onCancel(Object arguments) {
        Log.d(tag, "EventChannel onCancel");
        // With the sink cleared, sendEvent does nothing until Flutter listens again.
        eventSink = null;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // Dispatches on the method name; any other name gets notImplemented, which the Dart side
        // sees as a MissingPluginException.
        final String method = call.method;
        Log.d(tag, "MethodChannel onMethodCall method:" + method);
        if ("init".equals(method)) {
            handleInit(call, result);
        } else if ("startScan".equals(method)) {
            handleStartScan(call, result);
        } else if ("stopScan".equals(method)) {
            handleStopScan(call, result);
        } else if ("connect".equals(method)) {
            handleConnect(call, result);
        } else if ("disconnect".equals(method)) {
            handleDisconnect(call, result);
        } else if ("destroy".equals(method)) {
            handleDestroy(call, result);
        } else {
            result.notImplemented();
        }
    }

    /**
     * Detaches all three listeners and resets their flags, so the next startScan or connect
     * registers them again. Dropping the discovery listener stops a running scan, so scanning is
     * cleared too; no disconnect is sent to the device.
     */
    public void handleDestroy(MethodCall call, MethodChannel.Result result) {
        listenerRegistered = false;
        dataListenerRegistered = false;
        connecting = false;
        scanning = false;
        scaleManager.setBleDeviceDiscoveryListener(null);
        scaleManager.setBleConnectionChangeListener(null);
        scaleManager.setDataListener(null);
        // Once discovered devices are forgotten, connect answers false until a new scan finds the
        // target again.
        devices.clear();
        result.success(true);
    }

    public void handleDisconnect(MethodCall call, MethodChannel.Result result) {
        // Cleared before the MAC check, so even a call without a MAC frees a pending connect.
        connecting = false;
        final String mac = call.argument("mac");
        if (TextUtils.isEmpty(mac)) {
            result.success(false);
            return;
        }

        // A failed disconnect is only logged; the true answer below only means the request was
        // issued, and any outcome arrives later as connection events.
        scaleManager.disconnectDevice(mac, new ErrorCallback() {
            @Override
            public void onFailure(int code, String msg) {
                Log.d(tag, "disconnectDevice code" + code + " msg:" + msg);
            }
        });
        result.success(true);
    }

    public void handleConnect(MethodCall call, MethodChannel.Result result) {
        // Allows one connection attempt at a time. The flag is cleared by onProgress or onError
        // from the connection listener, by a refused request, or by disconnect and destroy.
        if (connecting) {
            result.success(false);
            return;
        }
        // TextUtils.isEmpty treats a missing mac argument (null) as empty, so that call is refused
        // too.
        final String mac = call.argument("mac");
        if (TextUtils.isEmpty(mac)) {
            result.success(false);
            return;
        }

        if (devices.isEmpty()) {
            result.success(false);
            return;
        }

        ScaleDevice device = null;


        // The loop has no break, so if several entries share the MAC the last one wins; no match
        // leaves device null.
        for (ScaleDevice item : devices) {
            if (mac.equals(item.getMac())) {
                device = item;
            }
        }
        if (device == null) {
            result.success(false);
            return;
        }
        // Set before any SDK call, so a second connect that arrives during setup is refused;
        // setDataListener attaches the data and connection listeners on the first connect only.
        connecting = true;
        setDataListener();

        // These unbox Integer arguments: a missing action, userIndex, height, gender or birthday
        // argument throws NullPointerException.
        int action = call.argument("action");//0 普通连接 1 配网
        int userIndex = call.argument("userIndex");
        String userId = call.argument("userId");
        int height = call.argument("height");
        int gender = call.argument("gender");//0 男 1 女
        int birthday = call.argument("birthday");


        // Every connect builds a fresh config with setRegist false and setVisitor true, then a
        // user from the height, gender, converted birthday and userIndex arguments.
        final ScaleUserConfig config = new ScaleUserConfig();
        config.setRegist(false);
        config.setVisitor(true);
        // 先调用buildUser方法创建一个用户
        ScaleUser scaleUser = scaleManager.createUser(userId, height, gender == 0 ? "male" : "female", BirthdayConverter.convert(birthday),
                0, BodyShape.SHAPE_NONE, BodyGoal.GOAL_NONE, 0.0, userIndex, 1000, new ErrorCallback() {
            @Override
            public void onFailure(int code, String msg) {
                Log.d(tag, "connectUserScaleDevice buildUser code" + code + " msg:" + msg);
            }
        });
        Log.d(tag, "connectUserScaleDevice buildUser qnUserId:" + scaleUser.getIndex());
        // 然后调用ScaleUserConfig中的setCurUser设置当前用户
        config.setCurUser(scaleUser);

        // Action 1 adds Wi-Fi settings and an encryption string to the config; any other value
        // connects without them. Missing ssid, pwd or serverUrl arguments are passed on as null.
        if (action == 1) {
            String pwd = call.argument("pwd");
            String ssid = call.argument("ssid");
            String serverUrl = call.argument("serverUrl");

            WifiConfig wifiConfig = new WifiConfig();
            wifiConfig.setSsid(ssid);
            wifiConfig.setPassword(pwd);
            wifiConfig.setServerUrl(serverUrl); //自定义配网Url

            config.setWifiConfig(wifiConfig);
            config.setEncryption("ENCRYPTION_KEY_PLACEHOLDER");
        }


        //连接设备
        scaleManager.connectWspDevice(device, config, new ErrorCallback() {
            @Override
            public void onFailure(int code, String msg) {
                Log.d(tag, "connectUserScaleDevice code" + code + " msg:" + msg);
                // A refused request raises no connection event, so it frees the next connect here.
                if (code != ResultCode.OK.getCode()) {
                    connecting = false;
                }
            }
        });

        // True means the connect request was issued. The outcome arrives later as connection
        // events; a refused request is logged and clears connecting.
        result.success(true);
    }


    /**
     * Pushes one value to Flutter through the sink; with no listener the value is dropped and
     * nothing is kept.
     */
    public void sendEvent(Object params) {
        if (eventSink != null) {
            Log.d(tag, "EventChannel addEvent event:" + params.toString());
            eventSink.success(params);
        }
    }

    /**
     * Each dispatch helper skips a null event or type. toData turns the BleEvent into the value
     * sent over the channel.
     */
    public void dispatchEvent(BleEvent event) {
        if (event != null)
            sendEvent(event.toData());
    }

    public void dispatchMessage(String type) {
        if (type != null)
            dispatchEvent(new BleEvent(type));
    }

    public void dispatchDeviceEvent(String type, ScaleDevice device) {
        if (type != null)
            dispatchEvent(new BleEvent(type, device));
    }

    public void dispatchDeviceCodeEvent(String type, ScaleDevice device, int code) {
        if (type != null)
            dispatchEvent(new BleEvent(type, device, code));
    }

    public void dispatchCodeEvent(String type, int code) {
        if (type != null)
            dispatchEvent(new BleEvent(type, code));
    }

    /**
     * Starts the SDK with the app id and a file path among the bundled assets. A missing or empty
     * appId answers false without touching the SDK; otherwise the answer is true once initSdk is
     * called, and a failure reported later is only logged.
     */
    public void handleInit(MethodCall call, MethodChannel.Result result) {
        //初始化app
        final String appId = call.argument("appId");
        if (TextUtils.isEmpty(appId)) {
            result.success(false);
            return;
        }
        // Turns off the common Logger before the SDK is initialised.
        Logger.setLogEnabled(false);
        final String filePath = "file:///android_asset/flutter_qn_ble.qn";
        scaleManager.initSdk(appId, filePath, new ErrorCallback() {
            @Override
            public void onFailure(int code, String msg) {
                Log.d(tag, "初始化文件 code" + code + " msg:" + msg);
            }
        });
        result.success(true);
    }


    /**
     * Answers false while a scan is marked running. Otherwise scanning is set before
     * startDiscovery, so a failure callback that clears it, even one delivered synchronously, is
     * not overwritten afterwards; true only means discovery was requested.
     */
    public void handleStartScan(MethodCall call, MethodChannel.Result result) {
        if (scanning) {
            result.success(false);
        } else {
            // The discovery listener is attached once, and attaching it clears devices, so later
            // scans keep devices found earlier.
            if (!listenerRegistered) {
                setDeviceDiscoveryListener(call, result);
            }
            scanning = true;
            startDiscovery(call, result);
            result.success(true);
        }
    }

    /**
     * Requests a stop but leaves scanning set, so startScan keeps answering false until the
     * discovery listener's onReady or onCode runs, or destroy. A failed stop is only logged.
     */
    public void handleStopScan(MethodCall call, MethodChannel.Result result) {
        //停止扫描设备
        Log.d(tag, "stopBleDeviceDiscovery");
        scaleManager.stopBleDeviceDiscovery(new ErrorCallback() {
            @Override
            public void onFailure(int code, String msg) {
                Log.d(tag, "stopBleDeviceDiscovery code" + code + " msg:" + msg);
            }
        });

        result.success(true);
    }

    /**
     * Attaches the listener that turns discovery callbacks into scan events and fills devices.
     * onReady sends SCAN_STOPPED and onStop sends SCAN_STARTED, each setting scanning to match;
     * onCode sends SCAN_FAILED with the code. onDataParsed records and onBroadcast devices are
     * only logged and never join devices, so connect cannot target them.
     */
    public void setDeviceDiscoveryListener(MethodCall call, MethodChannel.Result result) {
        Log.d(tag, "setBleDeviceDiscoveryListener");
        listenerRegistered = true;
        devices.clear();
        scaleManager.setBleDeviceDiscoveryListener(new ProtocolCallback() {
            @Override
            public void onReady() {
                scanning = false;
                Log.d(tag, "onStopScan");
                dispatchMessage(BleEventType.SCAN_STOPPED);
            }

            /**
             * 发现厨房秤
             */
            @Override
            public void onDataParsed(MeasureRecord kitchenScaleRecord) {
                Log.d(tag, "onKitchenDeviceDiscover:" + kitchenScaleRecord.getMac());
            }

            @Override
            public void onStop() {
                Log.d(tag, "onStartScan");
                scanning = true;
                dispatchMessage(BleEventType.SCAN_STARTED);
            }

            /**
             * 查找设备
             */
            @Override
            public void onUpdate(ScaleDevice scaleDevice) {//扫描到设备
                Log.d(tag, "onDeviceDiscover device name:" + scaleDevice.getName() + " mac:" + scaleDevice.getMac() + " type:" + scaleDevice.getMaxWeight());
                // Duplicates are detected by ScaleDevice equality.
                if (!devices.contains(scaleDevice)) {
                    devices.add(scaleDevice);
                }
                // DEVICE_DISCOVERED goes out on every sighting, including devices already listed,
                // so Flutter may see one device many times.
                dispatchDeviceEvent(BleEventType.DEVICE_DISCOVERED, scaleDevice);
            }

            @Override
            public void onBroadcast(BroadcastDevice broadcastConfirmDevice) {

                Log.d(tag, "onBroadcastDeviceDiscover:" + broadcastConfirmDevice.getMac());

            }

            @Override
            public void onCode(int code) {
                scanning = false;
                Log.d(tag, "onScanFail:" + code);
                dispatchCodeEvent(BleEventType.SCAN_FAILED, code);
            }
        });

    }


    /**
     * Registers the connection callback, then the measurement listener, once until destroy resets
     * the flag. In this class only handleConnect calls it, so no measurement or connection events
     * reach Flutter before the first connect.
     */
    public void setDataListener() {
        if (dataListenerRegistered) return;
        dataListenerRegistered = true;
        registerConnectionCallback();
        //数据监听
        Log.d(tag, "setDataListener");
        // Callback mapping: onCodeChanged goes out as ELECTRIC, onDeviceEvent as
        // SCALE_EVENT_CHANGED and onUnitChanged as SCALE_STATE_CHANGED. Stored records are only
        // logged.
        scaleManager.setDataListener(new DeviceEventListener() {
            @Override
            public void onCodeChanged(ScaleDevice scaleDevice, int code) {
                Log.d(tag, "onGetElectric device:" + scaleDevice.getName() + " code:" + code);
                dispatchDeviceCodeEvent(BleEventType.ELECTRIC, scaleDevice, code);
            }

            @Override
            public void onDeviceEvent(ScaleDevice scaleDevice, int status) {
                Log.d(tag, "onScaleEventChange device:" + scaleDevice.getName() + " code:" + status);
                dispatchDeviceCodeEvent(BleEventType.SCALE_EVENT_CHANGED, scaleDevice, status);
            }

            @Override
            public void onUnitChanged(ScaleDevice scaleDevice, int state) {
                Log.d(tag, "onScaleStateChange device:" + scaleDevice.getName() + " status:" + state);
                dispatchDeviceCodeEvent(BleEventType.SCALE_STATE_CHANGED, scaleDevice, state);
            }

            /**
             * 获取设备SN
             */
            @Override
            public void onNameChanged(ScaleDevice scaleDevice, String sn) {
                Log.d(tag, "readSnComplete" + scaleDevice.getName() + "  sn:" + sn);
                // SN_READ carries the serial string instead of a code, through the BleEvent
                // constructor that takes a String.
                dispatchEvent(new BleEvent(BleEventType.SN_READ, scaleDevice, sn));
            }

            /**
             * 体脂秤测量数据
             */
            @Override
            public void onInfoChanged(ScaleDevice device, ScaleEvent scaleData) {

                Log.d(tag, "onGetScaleData device:" + device.getName() + " msg:" + scaleData.toString());
                // The whole ScaleEvent goes into the event; BleEvent.toData decides how it is
                // sent.
                dispatchEvent(new BleEvent(BleEventType.SCALE_DATA, device, scaleData));

            }

            @Override
            public void onUsersChanged(ScaleDevice scaleDevice, List<StoredRecord> storedDataList) {
                Log.d(tag, "onGetStoredScale device:" + scaleDevice.getName() + " storedDataList:" + storedDataList.toString());
            }


            @Override
            public void onWeightChanged(ScaleDevice scaleDevice, double weight) {
                Log.d(tag, "onGetUnsteadyWeight device:" + scaleDevice.getName() + " weight:" + weight + " type:" + scaleDevice.getMaxWeight());
                // Each live weight reading is forwarded as a double, with no filtering here.
                dispatchEvent(new BleEvent(BleEventType.UNSTEADY_WEIGHT, scaleDevice, weight));

            }
        });
    }

    /**
     * Saves the SDK's device configuration with a changed sample rate, then starts discovery. The
     * start does not wait for saveConfig's callback, and a save failure is only logged.
     */
    public void startDiscovery(MethodCall call, MethodChannel.Result result) {
        DeviceConfig mQnConfig = scaleManager.getFeatureInfo();
        mQnConfig.setSampleRate(20000);
        mQnConfig.saveConfig(new ErrorCallback() {
            @Override
            public void onFailure(int code, String msg) {
                Log.d("startBleDeviceDiscovery", "mQnConfig save:" + msg);
            }
        });

        //开始扫描
        scaleManager.startBleDeviceDiscovery(new ErrorCallback() {
            @Override
            public void onFailure(int code, String msg) {
                Log.d(tag, "startBleDeviceDiscovery code:" + code + " msg:" + msg);
                // ResultCode.OK is not treated as a failure, so scanning stays set.
                if (code != ResultCode.OK.getCode()) {
                    scanning = false;
                    dispatchCodeEvent(BleEventType.SCAN_FAILED, code);
                }
            }
        });
    }

    /**
     * Called once from setDataListener. onProgress, onFinish and onError end a connection attempt
     * and clear connecting, so the next connect is accepted.
     */
    public void registerConnectionCallback() {
        Log.d(tag, "initBleConnectStatus");
        // Callback mapping: onScanned sends CONNECTING, onConnect sends CONNECTED, onFinish sends
        // START_INTERACTING, onDisconnecting sends DISCONNECTING and onError sends DISCONNECTED.
        // onProgress carries a connection error code as START_INTERACTING. Service search is only
        // logged.
        scaleManager.setBleConnectionChangeListener(new DeviceCallback() {
            /**
             * 断开中
             */
            @Override
            public void onDisconnecting(ScaleDevice scaleDevice) {//断开中-----
                Log.d(tag, "onDisconnecting");

                dispatchDeviceEvent(BleEventType.DISCONNECTING, scaleDevice);
            }

            /**
             * 已连接
             */
            @Override
            public void onConnect(ScaleDevice scaleDevice) {//已连接
                Log.d(tag, "onConnected");
                dispatchDeviceEvent(BleEventType.CONNECTED, scaleDevice);
            }

            /**
             * 连接中
             */
            @Override
            public void onScanned(ScaleDevice scaleDevice) {//设备连接中----------
                Log.d(tag, "onConnecting");
                dispatchDeviceEvent(BleEventType.CONNECTING, scaleDevice);
            }

            @Override
            public void onStart(ScaleDevice scaleDevice) {
                Log.d(tag, "onServiceSearchComplete");
            }

            /**
             * 连接开始交互
             */
            @Override
            public void onProgress(ScaleDevice scaleDevice, int code) {//开始交互-------
                Log.d(tag, "onStartInteracting errorCode:" + code);
                // The code travels with START_INTERACTING here, while onFinish sends the same type
                // with no code.
                connecting = false;
                dispatchDeviceCodeEvent(BleEventType.START_INTERACTING, scaleDevice, code);
            }

            @Override
            public void onFinish(ScaleDevice scaleDevice) {
                Log.d(tag, "onStartInteracting");
                connecting = false;
                dispatchDeviceEvent(BleEventType.START_INTERACTING, scaleDevice);
            }

            /**
             * 断开
             */
            @Override
            public void onError(ScaleDevice scaleDevice) {//断开
                Log.d(tag, "onDisconnected");
                // Clearing connecting on disconnect lets a later connect to the same or another
                // MAC go ahead.
                connecting = false;
                dispatchDeviceEvent(BleEventType.DISCONNECTED, scaleDevice);
            }

        });
    }
}
