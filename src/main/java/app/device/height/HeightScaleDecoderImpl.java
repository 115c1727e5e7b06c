/*
 * Decodes notification frames from a Bluetooth height-and-weight scale, dispatching on the first
 * byte, and sends the replies and follow-up commands through the HeightSensor transport. A 0x12
 * frame sets the unit factor, capability flags and scale type, then sends the measure command and
 * schedules the timestamp and record-request frames. 0x10 frames carry live and final
 * measurements, and 0x23 frames add stored records to a list. Frames 0x61 to 0x77 move a chunked
 * Wi-Fi, server-URL and FOTA-URL setup forward one acknowledgement at a time. The chunk lists and
 * their two shared indexes carry that setup's progress between calls.
 */
package app.device.height;

import com.qingniu.scale.model.BleScaleData;

import common.log.Logger;
import app.config.ComputeUtil;
import app.scale.config.ConfigManager;
import scale.ble.device.manager.ListenerManager;
import scale.ble.device.manager.ProfileCallback;
import scale.sdk.ble.util.ByteUtils;
import scale.ble.protocol.CommandBuilder;
import scale.ble.protocol.DecoderBase;
import app.scale.bean.DeviceConfig;
import app.scale.bean.RangeConfig;
import app.scale.bean.ScaleDevice;
import app.scale.bean.ScaleMeasuredBean;
import app.scale.bean.UserInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Both the base class and this class hold the same transport object, and the typed field here is
 * used for all scale-specific callbacks.
 */
public class HeightScaleDecoderImpl extends DecoderBase implements HeightSink {
    private static final String TAG = "HeightScaleDecoderImpl";

    public HeightSensor transport;
    /**
     * The constructor fills this with level and high, and each 0x12 frame adds low and reserved
     * before handing it to the registered ProfileCallback.
     */
    public RangeConfig profileManager;

    /**
     * The range config takes the model id as its level and the configured unit as its high
     * value.
     */
    public HeightScaleDecoderImpl(ScaleDevice device, UserInfo userInfo, HeightSensor transport) {
        super(device, userInfo, transport);
        this.transport = transport;
        profileManager = new RangeConfig();
        profileManager.setLevel(device.getType());

        DeviceConfig deviceConfig = ConfigManager.getInstance().getConfig();
        profileManager.setHigh(deviceConfig.getUnit());
    }

    /**
     * This is passed to divideWeight together with each raw weight. It stays 100 until a 0x12
     * frame sets it from bit 0 of byte 10: 100 if the bit is set, 10 if it is clear.
     */
    public double unitFactor = 100;

    /**
     * Each flag below is one bit of byte 10 in the 0x12 frame. For example, 0x21 sets bit 0
     * (factor 100) and bit 5 (heart rate), and leaves charging and both unit flags false.
     */
    public boolean charging;

    public boolean hasHeartRate;

    public boolean supportsTypeFour;

    public boolean supportsTypeEight;

    /**
     * Set from byte 2 of each 0x12 frame and echoed into every command frame built afterwards, so
     * frames built before the first 0x12 frame carry 0.
     */
    public int scaleType;

    /**
     * Makes sure the move from state 1 to state 5 happens only once per decoder instance.
     */
    public boolean hasStarted;

    /**
     * Seconds since the epoch, written when the delayed timestamp frame is built.
     */
    public long syncTime = 0;

    /**
     * Together with lastWeightTime, this tells whether the weight was steady long enough for
     * impedance to be measured.
     */
    public double lastWeight;

    public long lastWeightTime;

    /**
     * Raw bytes scaled by 0.1, so a raw value of 1725 gives 172.5. Every 0x10 and 0x23 frame
     * overwrites it.
     */
    public double height;

    /**
     * Byte 13 of the 0x12 frame. A positive value triggers the record request, and stored results
     * are delivered once a 0x23 frame's byte 3 matches it.
     */
    public int expectedListSize;

    /**
     * Runs 1500 ms after a byte-15 value of 1 in a sub-type 4 frame. It moves from state 6 to 7
     * only if a nonzero weight was seen and nothing has changed the state in the meantime.
     */
    public Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            if (lastWeight != 0 && transport != null && state == 6) {
                setState(7);
            }
        }
    };

    /**
     * Only 0x10 and 0x12 frames check their length. Unknown first bytes fall through the switch
     * and are ignored.
     */
    @Override
    public void send(UUID uuid, byte[] value) {
        if (value == null) {
            return;
        }
        switch (value[0]) {
            case 0x10:
                if (value.length < 16) {
                    return;
                }
                // Weight is in bytes 3–4, impedances in 6–7 and 8–9, height in 11–12, and byte 5
                // selects the sub-type handled below.
                int rawWeight = ByteUtils.bytesToInt(value[3], value[4]);
                double weight = divideWeight(rawWeight, unitFactor);
                height = ByteUtils.bytesToInt(value[11], value[12]) * 0.1d;
                int resistance50 = ByteUtils.bytesToInt(value[6], value[7]);
                int resistance500 = ByteUtils.bytesToInt(value[8], value[9]);

                if (value[5] == 0) {
                    // 阻抗测量中
                    setState(6);
                    // The timestamp moves only when the weight changes, so it marks when the
                    // current steady reading began.
                    if (lastWeight != weight) {
                        lastWeightTime = System.currentTimeMillis();
                    }
                    lastWeight = weight;
                    transport.onWeightUpdate(weight, 0);

                } else if (value[5] == 1) {
                    // Each final frame is answered with the same parameter frame before the result
                    // is built.
                    transport.sendCommand(uuid, CommandBuilder.buildParamFrame(scaleType, 16));

                    // Readings of 60000 or more are treated as no reading and replaced by 0.
                    if (resistance50 >= 60000) {
                        resistance50 = 0;
                    }
                    if (resistance500 >= 60000) {
                        resistance500 = 0;
                    }

                    // True only if the final weight equals the last live weight and that weight
                    // has held for at least 4500 ms. If it has held for 5000 ms the result is
                    // true; if the final weight differs from the last live one it is false.
                    boolean isImpedanceMeasured = lastWeight == weight && System.currentTimeMillis() - lastWeightTime >= 4500L;
                    Logger.debug(TAG, "本次测量时是否有完整的阻抗测量：" + isImpedanceMeasured);

                    Logger.debug(TAG, "本次01测量时的阻抗：resistance50：" + resistance50 + "  resistance500：" + resistance500);

                    BleScaleData scaleData = buildScaleData(weight, Calendar.getInstance().getTime(), resistance50, resistance500, isImpedanceMeasured);
                    scaleData.setHeight(height);
                    // Height mode 2 is set only when a positive height arrived in this frame;
                    // otherwise the mode is left as built.
                    if (height > 0) {
                        scaleData.setHeightMode(2);
                    }
                    ScaleMeasuredBean bean = buildMeasureResult(scaleData, buildUserInfo());
                    // Scales with heart rate wait in state 8 for a sub-type 2 frame, which carries
                    // the heart rate in byte 10. The state-9 check lets onMeasureComplete fire
                    // only once if final frames repeat.
                    if (!hasHeartRate) {
                        if (state != 9) {
                            setState(9);
                            transport.onMeasureComplete(bean);
                        }
                    } else {
                        setState(8);
                    }
                    // onFinalWeight fires in both branches, even when completion is deferred or
                    // was already reported.
                    transport.onFinalWeight(weight);
                } else if (value[5] == 2) {
                    transport.sendCommand(uuid, CommandBuilder.buildParamFrame(scaleType, 16));

                    if (resistance50 >= 60000) {
                        resistance50 = 0;
                    }
                    if (resistance500 >= 60000) {
                        resistance500 = 0;
                    }

                    boolean isImpedanceMeasured = lastWeight == weight && System.currentTimeMillis() - lastWeightTime >= 4500L;
                    Logger.debug(TAG, "本次测量时是否有完整的阻抗测量：" + isImpedanceMeasured);

                    BleScaleData scaleData = buildScaleData(weight, Calendar.getInstance().getTime(), resistance50, resistance500, isImpedanceMeasured);
                    scaleData.setHeight(height);
                    scaleData.setHeartRate(value[10] & 0xff);
                    ScaleMeasuredBean bean = buildMeasureResult(scaleData, buildUserInfo());

                    if (state != 9) {
                        setState(9);
                        transport.onMeasureComplete(bean);
                    }

                } else if (value[5] == 3) {
                    // This local variable hides the field and is the unscaled raw value, so 1725
                    // is reported, not 172.5.
                    int height = ByteUtils.bytesToInt(value[11], value[12]);
                    Logger.debug(TAG, "实时身高为：" + height);
                    transport.onRealtimeHeight(height);
                } else if (value[5] == 4) {
                    int heightMeasureState = 0;
                    // Byte 15 maps 0 to mode 1 and 1 to mode 2. Any other value leaves mode 0 and
                    // matches neither branch below.
                    switch (value[15] & 0xff) {
                        case 0:
                            heightMeasureState = 1;
                            break;
                        case 1:
                            heightMeasureState = 2;
                            break;
                    }

                    if (value[15] == 0) {
                        transport.sendCommand(uuid, CommandBuilder.buildParamFrame(scaleType, 16));

                        if (resistance50 >= 60000) {
                            resistance50 = 0;
                        }
                        if (resistance500 >= 60000) {
                            resistance500 = 0;
                        }

                        boolean isImpedanceMeasured = false;
                        Logger.debug(TAG, "本次身高体重测量没有完整的阻抗测量");

                        Logger.debug(TAG, "本次04测量时的阻抗：resistance50：" + resistance50 + "  resistance500：" + resistance500);

                        BleScaleData scaleData = buildScaleData(weight, Calendar.getInstance().getTime(), resistance50, resistance500, isImpedanceMeasured);
                        scaleData.setHeight(height);
                        scaleData.setHeightMode(heightMeasureState);
                        scaleData.setHeartRate(value[10] & 0xff);
                        ScaleMeasuredBean bean = buildMeasureResult(scaleData, buildUserInfo());

                        if (state != 9) {
                            // This `height` is the scaled field. A zero height reports a failure
                            // instead, and the state stays as it was.
                            if (height > 0) {
                                setState(9);
                                transport.onMeasureComplete(bean);
                            } else {
                                transport.onHeightMeasureFailed();
                                Logger.debug(TAG, "身高为0，身高一体机测量失败");
                            }
                        }

                    } else if (value[15] == 1) {
                        // Removing the task before posting it keeps at most one pending timeout,
                        // so each repeated frame pushes the deadline 1500 ms later. A zero weight
                        // cancels the timeout without posting a new one.
                        mainHandler.removeCallbacks(timeoutTask);
                        if (weight > 0) {
                            mainHandler.postDelayed(timeoutTask, 1500L);
                        }
                    }

                } else if (value[5] == 5) {
                    transport.onHeightMeasureFailed();
                    Logger.debug(TAG, "身高一体机测量失败");
                }
                break;

            case 0x23:
                // Record layout: the index is in byte 3, the timestamp in bytes 4–7, weight in
                // 8–9, impedances in 10–13, heart rate in 14, height in 15–16 and height mode in
                // 17.
                double recordWeight = divideWeight(ByteUtils.bytesToInt(value[8], value[9]), unitFactor);
                height = ByteUtils.bytesToInt(value[15], value[16]) * 0.1d;
                int heightMeasureState = value[17] & 0xff;

                // Records with zero weight are dropped before anything is parsed or stored.
                if (recordWeight == 0) return;

                // Little-endian seconds with byte 4 lowest, multiplied to milliseconds. Bytes
                // 0x10, 0x27, 0, 0 give 10000 s, which is 10,000,000 ms.
                long stamp = (((value[7] << 24) & 0xff000000) + ((value[6] << 16) & 0x00ff0000) + ((value[5] << 8) & 0x0000ff00) + (value[4] & 0x000000ff)) * 1000L;
                Logger.debug(TAG, "测量时间戳为：" + stamp);
                int recordResistance50 = ByteUtils.bytesToInt(value[10], value[11]);
                int recordResistance500 = ByteUtils.bytesToInt(value[12], value[13]);

                if (recordResistance50 >= 60000) {
                    recordResistance50 = 0;
                }
                if (recordResistance500 >= 60000) {
                    recordResistance500 = 0;
                }

                boolean isImpedanceMeasured = false;

                BleScaleData scaleData = buildScaleData(recordWeight, new Date(stamp), recordResistance50, recordResistance500, isImpedanceMeasured);
                scaleData.setHeight(height);
                scaleData.setHeightMode(heightMeasureState);
                if (hasHeartRate) {
                    scaleData.setHeartRate(value[14] & 0xff);
                }
                // Unlike the live branches, which pass a copy from buildUserInfo, this passes the
                // shared userInfo itself.
                ScaleMeasuredBean bean = buildMeasureResult(scaleData, userInfo);
                storedMeasurements.add(bean);
                Logger.info(TAG, "storeList:" + storedMeasurements.size());

                // Nothing in this class clears the list, so each matching record delivers every
                // record collected so far.
                if (value[3] == expectedListSize && storedMeasurements.size() > 0) {
                    transport.onResultsReady(storedMeasurements);
                }
                break;

            case 0x12:
                // scaleType is read before the length check, so even a short 0x12 frame updates
                // it.
                scaleType = ByteUtils.byteToInt(value[2]);
                if (value.length < 15) {
                    return;
                }
                expectedListSize = value[13];

                // The first config frame that arrives while in state 1 moves to state 5.
                if (!hasStarted && state == 1) {
                    hasStarted = true;
                    setState(5);
                }

                // Byte 9 becomes the range config's low value and byte 11 its reserved value. The
                // listener is notified only if one is registered.
                int low = value[9];
                int reserved = value[11];

                profileManager.setReserved(reserved);
                profileManager.setLow(low);

                ProfileCallback profileCallback = ListenerManager.getInstance().getListener();
                if (profileCallback != null) {
                    profileCallback.onRangeConfig(profileManager);
                }

                unitFactor = (value[10] & 0x01) == 1 ? 100 : 10;

                charging = ((value[10] >> 4) & 0x01) == 1;
                hasHeartRate = ((value[10] >> 5) & 0x01) == 1;
                // The unit-support flags must be parsed before sendMeasureCommand below, because
                // that method reads them to choose the unit.
                supportsTypeFour = ((value[10] >> 1) & 0x01) == 1;
                supportsTypeEight = ((value[10] >> 2) & 0x01) == 1;

                // 发送测量命令
                DeviceConfig deviceConfig = ConfigManager.getInstance().getConfig();
                // Without a stored config, unit 1 (kg) and activity 16 are used.
                int unit = deviceConfig != null ? deviceConfig.getUnit() : ComputeUtil.UNIT_KG;
                int activity = deviceConfig != null ? deviceConfig.getActivity() : 16;
                sendMeasureCommand(uuid, unit, activity);

                // 发送时间戳
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        syncTime = System.currentTimeMillis() / 1000;
                        int[] timeBuffer = new int[4];
                        for (int i = 0; i < 4; i++) {
                            // Little-endian packing: syncTime 0x12345678 gives the buffer {0x78,
                            // 0x56, 0x34, 0x12}.
                            timeBuffer[i] = (int) (syncTime >> (i * 8)) & 0xFF;
                        }
                        transport.sendCommand(uuid, CommandBuilder.buildFrame(32, scaleType, timeBuffer));
                    }
                }, 300);

                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (expectedListSize > 0) {
                            transport.sendCommand(uuid, CommandBuilder.buildFrame(34, scaleType));
                        }
                    }
                }, 600);

                // Passes the heart-rate capability to the transport on every 0x12 frame.
                transport.setEnabled(hasHeartRate);

                // Charging-capable scales get a read command after 100 ms; the others get
                // setUnit(-1) immediately.
                if (charging) {
                    Logger.info(TAG, "充电款秤");
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Logger.info(TAG, "发送读取命令");
                            transport.sendReadCommand(uuid);
                        }
                    }, 100);
                } else {
                    transport.setUnit(-1);
                }

                break;

            case 0x61:
                // This acknowledges the command-96 frame sent by wifiRetryTask. The retry count is
                // reset and the pending retry is cancelled even when the scale refuses, in which
                // case the state becomes 21.
                wifiRetriesLeft = 3;
                mainHandler.removeCallbacks(wifiRetryTask);
                if (value[2] != 0x01) {
                    setState(21);
                    return;
                }

                sendWifiChunk(true);
                break;

            case 0x63:
                // wifiChunkIndex counts the chunks already sent, so 0 means no SSID chunk is out
                // and a stray acknowledgement is ignored.
                if (wifiSsidChunks == null || wifiChunkIndex == 0) {
                    return;
                }
                if (wifiChunkIndex == wifiSsidChunks.size()) {
                    Logger.debug(TAG, "发送设置wifi名字的命令完成");
                    // After the last SSID chunk the index is reset to 0, so the password chunks
                    // also number from 1. The password phase starts with command 100 carrying the
                    // chunk count. Without a password list the state becomes 21.
                    if (wifiPasswordChunks != null) {
                        wifiChunkIndex = 0;
                        transport.sendCommand(uuid, CommandBuilder.buildFrame(100, wifiPasswordChunks.size()));
                    } else {
                        setState(21);
                    }
                } else {
                    sendWifiChunk(true);
                }
                break;

            case 0x65:
                if (value[2] != 0x01) {
                    setState(21);
                    return;
                }
                // The scale has accepted command 100, so the first password chunk is sent.
                sendWifiChunk(false);
                break;

            case 0x67:
                if (wifiPasswordChunks == null || wifiChunkIndex == 0) {
                    return;
                }

                // Another chunk is sent only while fewer than all of them have gone out; otherwise
                // setup moves to state 30 and the URL index is reset.
                if (wifiChunkIndex != wifiPasswordChunks.size() && wifiChunkIndex <= wifiPasswordChunks.size()) {
                    sendWifiChunk(false);
                } else {
                    Logger.debug(TAG, "发送设置wifi秘钥命令完成");
                    setState(30);
                    urlChunkIndex = 0;
                }
                break;

            case 0x69:
                if (value[2] != 0x01) {
                    Logger.debug(TAG, "server ip设置失败");
                    setState(31);
                    return;
                }
                // This acknowledges command 104, which the 0x74 branch sends, and starts the
                // server-URL chunks.
                sendUrlChunk(0);
                break;

            case 0x6B:
                if (serverUrlChunks == null || urlChunkIndex == 0) {
                    return;
                }

                if (urlChunkIndex == serverUrlChunks.size()) {
                    urlChunkIndex = 0;
                    Logger.debug(TAG, "serverURL数据发送完成");

                    // Once the server URL is done, command 110 with the FOTA chunk count starts
                    // the FOTA-URL phase.
                    transport.sendCommand(uuid, CommandBuilder.buildFrame(110, fotaUrlChunks.size()));
                } else {
                    sendUrlChunk(0);
                }
                break;

            case 0x6F:
                if (value[2] != 0x01) {
                    Logger.debug(TAG, "启动fotaurl设置失败");
                    setState(31);
                    return;
                }
                sendUrlChunk(1);
                break;

            case 0x71:
                if (fotaUrlChunks == null || urlChunkIndex == 0) {
                    return;
                }

                if (urlChunkIndex == fotaUrlChunks.size()) {
                    urlChunkIndex = 0;
                    Logger.debug(TAG, "fotaurl数据发送完成");

                    // After all FOTA chunks, the whole FOTA URL is sent again as a single checksum
                    // frame.
                    transport.sendCommand(uuid, CommandBuilder.buildChecksumFrame(114, 1, ByteUtils.toIntArray(ByteUtils.stringToBytes(fotaUrl))));

                } else {
                    sendUrlChunk(1);
                }
                break;

            case 0x73:
                if (value[2] != 0x01) {
                    Logger.debug(TAG, "加密密钥设置失败");
                    setState(31);
                    return;
                }

                // Both states are set in turn, 32 and then 22, so listeners see both.
                setState(32);
                setState(22);
                Logger.debug(TAG, "加密密钥设置成功");
                Logger.debug(TAG, "WIFI服务器配置完成");
                Logger.debug(TAG, "秤端配网成功，流程完成");
                break;

            case 0x74:
                if (value[2] != 0x01) {
                    setState(21);
                    Logger.debug(TAG, "秤端连接网络失败");
                } else {
                    Logger.debug(TAG, "秤端连接网络成功");
                    // After a successful network connection, command 117 is sent right away and
                    // the server-configuration start (104) follows 100 ms later. The server chunk
                    // count is read when the delayed task runs.
                    transport.sendCommand(uuid, CommandBuilder.buildFrame(117, 1));

                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            transport.sendCommand(uuid, CommandBuilder.buildFrame(104, serverUrlChunks.size()));
                            Logger.debug(TAG, "启动服务器配置的命令");
                        }
                    }, 100);
                }
                break;

            case 0x77:
                if (value[2] != 0x01) {
                    // A failure sets state 35 and a success sets state 34.
                    setState(35);
                    Logger.debug(TAG, "wifi未连接");
                } else {
                    setState(34);
                    Logger.debug(TAG, "wifi已成功");
                }
                break;
        }
    }

    @Override
    public void onNotify(UUID uuid, byte[] value) {
        if (value == null) {
            return;
        }
        send(uuid, value);
    }

    /**
     * Builds a new UserInfo holding only these six fields, so each live result gets its own
     * instance rather than the shared one.
     */
    public final UserInfo buildUserInfo() {
        UserInfo copy = new UserInfo();
        copy.setUserId(userInfo.getUserId());
        copy.setBirthday(userInfo.getBirthday());
        copy.setHeight(userInfo.getHeight());
        copy.setGender(userInfo.getGender());
        copy.setAthleteType(userInfo.getAthleteType());
        copy.setClothesWeight(userInfo.getClothesWeight());
        return copy;
    }

    /**
     * Unit 4 drops back to 1 and unit 8 drops back to 2 when the scale lacks support. Any other
     * unit is sent as 1.
     */
    public final void sendMeasureCommand(UUID uuid, int unit, int activity) {
        int scaleUnit = 1;
        switch (unit) {
            case 1:
                scaleUnit = 1;
                break;

            case 2:
                scaleUnit = 2;
                break;

            case 4:
                if (supportsTypeFour) {
                    scaleUnit = 4;
                }
                break;

            case 8:
                if (supportsTypeEight) {
                    scaleUnit = 8;
                } else {
                    scaleUnit = 2;
                }
                break;
        }

        // The frame carries scaleType, the chosen unit, activity, user height and age, and a
        // flipped gender flag: 1 is sent as 0 and any other value as 1.
        byte[] data = CommandBuilder.buildFrame(
                19,
                scaleType, scaleUnit, activity,
                userInfo.getHeight(), userInfo.getAge(), userInfo.getGender() == 1 ? 0 : 1
        );
        transport.sendCommand(uuid, data);
    }


    /**
     * Accumulates decoded 0x23 records for onResultsReady.
     */
    public List<ScaleMeasuredBean> storedMeasurements = new ArrayList<>();

    /**
     * One index serves both the SSID and the password phases; the 0x63 branch resets it between
     * them.
     */
    public int wifiChunkIndex;
    public ArrayList<byte[]> wifiSsidChunks;
    public ArrayList<byte[]> wifiPasswordChunks;
    /**
     * One index serves both the server and the FOTA URL phases; it is reset after each finishes
     * and when the Wi-Fi password phase ends.
     */
    public int urlChunkIndex = 0;
    public ArrayList<byte[]> serverUrlChunks;
    public ArrayList<byte[]> fotaUrlChunks;
    public String fotaUrl;

    public int wifiRetriesLeft = 3; // 剩余重试次数

    /**
     * Resends command 96 with the SSID chunk count every 400 ms until a 0x61 reply cancels it.
     * Starting from 3, it sends three times, and the fourth run sets state 21 instead.
     */
    public Runnable wifiRetryTask = new Runnable() {
        @Override
        public void run() {
            if (wifiRetriesLeft <= 0) {
                Logger.error(TAG, "已经发送了三次启动wifi配网的命令了");
                setState(21);
                return;
            }

            // Each attempt restarts the SSID chunk count, so a late acknowledgement still begins
            // at chunk 1.
            wifiChunkIndex = 0;
            transport.sendCommand(null, CommandBuilder.buildFrame(96, wifiSsidChunks.size()));

            wifiRetriesLeft--;
            Logger.debug(TAG, "发送开启wifi配网命令");
            mainHandler.postDelayed(wifiRetryTask, 400);
        }
    };

    /**
     * When isSsid is true, sends the next SSID chunk (command 98); when false, the next password
     * chunk (command 102). The index is raised before building the frame, so frames carry 1-based
     * chunk numbers.
     */
    public final void sendWifiChunk(boolean isSsid) {
        int bleCommand;
        ArrayList<byte[]> data;
        if (isSsid) {
            bleCommand = 98;
            data = wifiSsidChunks;
            Logger.debug(TAG, "发送设置wifi名称命令");
        } else {
            bleCommand = 102;
            data = wifiPasswordChunks;
            Logger.debug(TAG, "发送设置wifi密码命令");
        }
        if (data == null) {
            Logger.debug(TAG, "构建WIFI配网命令数据异常");
            return;
        }
        // An empty list sends a frame holding only the next chunk number, so the acknowledgement
        // flow can still move on.
        if (data.isEmpty()) {
            transport.sendCommand(null, CommandBuilder.buildFrame(bleCommand, ++wifiChunkIndex));
            return;
        }

        // Stops when the index is already past the last chunk, for example index 3 with three
        // chunks.
        if (wifiChunkIndex > data.size() - 1) {
            Logger.debug(TAG, "构建WIFI配网命令条数异常");
            return;
        }

        int[] chunkData = ByteUtils.toIntArray(data.get(wifiChunkIndex));

        transport.sendCommand(null, CommandBuilder.buildFrame(bleCommand, ++wifiChunkIndex, chunkData));
    }

    /**
     * Works like sendWifiChunk: urlType 0 sends server-URL chunks (command 106), and any other
     * value sends FOTA-URL chunks (command 112), with 1-based chunk numbers. Unlike sendWifiChunk,
     * an empty list only logs and sends nothing.
     */
    public final void sendUrlChunk(int urlType) {
        int bleCommand;
        ArrayList<byte[]> data;

        if (urlType == 0) {
            bleCommand = 106;
            data = serverUrlChunks;
            Logger.debug(TAG, "发送设置server URL命令");
        } else {
            bleCommand = 112;
            data = fotaUrlChunks;
            Logger.debug(TAG, "发送设置fota lUrl命令");
        }
        if (data == null || data.isEmpty()) {
            Logger.debug(TAG, "构建配置服务器命令数据异常");
            return;
        }

        if (urlChunkIndex > data.size() - 1) {
            Logger.debug(TAG, "构建配置服务器命令条数异常");
            return;
        }

        int[] chunkData = ByteUtils.toIntArray(data.get(urlChunkIndex));

        transport.sendCommand(null, CommandBuilder.buildFrame(bleCommand, ++urlChunkIndex, chunkData));
    }
}
