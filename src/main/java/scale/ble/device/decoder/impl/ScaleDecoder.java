/*
 * Decodes notifications and characteristic reads from a BLE body scale, and drives the exchange
 * that answers them. send() picks the frame kind from the first byte. A capability frame (0x12)
 * sets the device type, weight precision and resistance flags, then sends a config frame and
 * starts time sync with a repeating poll. A 0x21 frame stops that poll, then either requests a
 * read or acknowledges and schedules stored-data sync. 0x10 frames carry live weight and final
 * results, and 0x23 frames carry stored records. Fields written by earlier frames (deviceType,
 * weightScale, lastWeight, lastReadTime, the resistance fields) are read by later frames and by
 * runnables posted to mainHandler, so frame order matters; results leave through the
 * DecoderCallback.
 */
package scale.ble.device.decoder.impl;

import com.qingniu.scale.model.BleScaleData;

import common.log.Logger;
import scale.ble.protocol.CommandBuilder;
import scale.ble.protocol.DecoderBase;
import scale.ble.uuid.GattUuids;
import qn.scale.decode.DecoderCallback;
import qn.scale.decode.ImpedanceListener;
import app.scale.config.ConfigManager;
import scale.ble.device.manager.ListenerManager;
import scale.ble.device.manager.ProfileCallback;
import scale.ble.device.manager.SessionInfo;
import scale.ble.device.manager.SessionManager;
import app.scale.bean.DeviceConfig;
import app.scale.bean.RangeConfig;
import app.scale.bean.ScaleDevice;
import app.scale.bean.ScaleMeasuredBean;
import app.scale.bean.UserInfo;
import scale.sdk.ble.util.ByteUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * State set by one frame is read when a later frame or a posted runnable runs. For example,
 * resistanceLF20 is filled by the first result frame of a 0x7f device and is only used when the
 * final frame calls buildScaleData.
 */
public class ScaleDecoder extends DecoderBase implements ImpedanceListener {
    /**
     * One of ten resistance fields filled from the two 0x10 result frames of a 0x7f device and
     * read by buildScaleData. The values stay until the next measurement overwrites them.
     */
    public double resistanceLH100;
    /**
     * Weight of the most recent live frame (byte 5 = 0). A result frame counts as fully measured
     * only when its weight equals this value.
     */
    public double lastWeight;
    /**
     * Time in ms of the most recent live frame. A result counts as fully measured only if at least
     * 4500 ms have passed since then.
     */
    public long lastReadTime;

    public boolean hasSentRead = false;
    /**
     * Set from bit 4 of capability byte 10, but only for device type 0xFF. When true, or when
     * deviceType is 0x20, the first live frame calls requestData.
     */
    public boolean supportsRead;
    /**
     * Set from bit 5 of capability byte 10, only for device type 0xFF. Together with device type
     * 0x21 it decides needsHeartRate().
     */
    public boolean hasHeartRate;

    /**
     * Capability flags taken from bits 1 and 2 of byte 10 of the 0x12 frame. sendConfigFrame uses
     * them to lower the requested body code when the scale lacks the matching resistance support.
     */
    public boolean hasAnyResistance;
    public boolean hasRhResistance;
    public boolean hasFullResistance;

    /**
     * Set to the current time at the end of each 0x12 frame. The time frames, the poll and the
     * pairing frame read it when they run, so a delayed send sees the value set after it was
     * scheduled.
     */
    public long lastSyncTime = 0L;
    /**
     * Set once, on the first 0x12 frame seen in state 1, which also moves the state to 5. Later
     * 0x12 frames leave the state alone.
     */
    public boolean started;
    /**
     * 体脂秤阻抗数据
     **/
    public double resistanceRH20;
    public double resistanceRH100;
    public double resistanceT20;
    public double resistanceT100;
    public double resistanceLF20;
    public double resistanceLF100;
    public double resistanceRF20;
    public double resistanceRF100;
    public double resistanceLH20;
    /**
     * Bit 6 of byte 12 of the 0x12 frame, parsed only for device type 0xFF. It is passed to
     * requestStoredData.
     */
    public boolean extendedFlag;
    /**
     * Kept here as well as given to the superclass; every outgoing frame and every result in this
     * class goes through it.
     */
    public DecoderCallback callback;

    /**
     * Byte 2 of the 0x12 frame. It is read before the length check, so even a short frame updates
     * it, and it is put into every outgoing frame.
     */
    public int deviceType;
    /**
     * Precision passed to divideWeight with each raw weight: 100.0 when bit 0 of capability byte
     * 10 is set, else 10.0. It stays 100.0 until a 0x12 frame arrives.
     */
    public double weightScale = 100.0;

    /**
     * Posted 1500 ms after each nonzero live frame and cancelled by the next one, so it runs only
     * once live frames stop. For example, frames at 0, 500 and 1000 ms make it run at 2500 ms. It
     * moves state 6 to 7 and shows the weight; if a result has already moved the state on, it does
     * nothing.
     */
    public Runnable stableWeightTask = new Runnable() {
        @Override
        public void run() {
            if (lastWeight != 0) {
                if (callback != null && state == 6) {
                    setState(7);
                    callback.showWeight(lastWeight);
                }
            }
        }
    };
    /**
     * Every raw 16-bit resistance is multiplied by this value, so raw 5005 becomes about 500.5.
     */
    public double resistanceScale = 0.1;


    /**
     * Packets of the current stored record on a 0x7f device, keyed by packet index (the low nibble
     * of byte 4).
     */
    public HashMap<Integer, byte[]> storePackets = new HashMap<>();
    /**
     * Decoded stored records, handed whole to onResultsReady once the last record is complete.
     */
    public List<ScaleMeasuredBean> storedRecords = new ArrayList<>();

    /**
     * Counts pollTask runs. Only a 0x21 frame resets it to 0.
     */
    public int pollCount = 0;
    /**
     * Re-posts itself every 250 ms until the 0x21 branch removes it. It sends the time frame only
     * on its first three runs (pollCount 0, 1, 2), then only counts. It passes null as the
     * characteristic.
     */
    public Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            if (pollCount < 3) {
                byte[] txData = CommandBuilder.buildTimeFrame(deviceType, lastSyncTime);
                callback.sendCommand(null, txData);
            }
            pollCount++;
            mainHandler.postDelayed(this, 250);
        }
    };
    /**
     * Built in the constructor, then updated from bytes 9 and 11 of each 0x12 frame before it is
     * passed to the ProfileCallback listener.
     */
    public RangeConfig rangeConfig;

    /**
     * Sets the range level from the device type and the high value from the configured unit. The
     * low and reserved values are set only when a 0x12 frame arrives.
     */
    public ScaleDecoder(ScaleDevice deviceInfo, UserInfo userInfo, DecoderCallback callback) {
        super(deviceInfo, userInfo, callback);
        this.callback = callback;
        rangeConfig = new RangeConfig();
        rangeConfig.setLevel(deviceInfo.getType());
        DeviceConfig deviceConfig = ConfigManager.getInstance().getConfig();
        rangeConfig.setHigh(deviceConfig.getUnit());
    }

    /**
     * 构建当前固定的model类
     */
    public final BleScaleData buildScaleData(double weight, Date measureTime, boolean hasMeasured) {
        // Builds a live-measurement record from the resistance fields. The 50 and 500 sums use the
        // LH and RH fields, truncated to int, and both the plain and the "true" setters get the
        // same sums. Each hand field goes into the matching foot setter and each foot field into
        // the hand setter (LH20 into LF20, RF20 into RH20, and so on). Example: LH20 250.4 plus
        // RH20 249.9 gives resistance50 = 500.
        BleScaleData data = new BleScaleData();
        data.setHasMeasured(hasMeasured);
        data.setWeight(weight);
        data.setMeasureTime(measureTime);
        data.setMac(deviceInfo.getMac());
        data.setMethod(7);
        int resistance50 = (int) (resistanceLH20 + resistanceRH20);
        int resistance500 = (int) (resistanceLH100 + resistanceRH100);
        data.setResistance50(resistance50);
        data.setResistance500(resistance500);
        data.setTrueResistance50(resistance50);
        data.setTrueResistance500(resistance500);
        data.setResistanceLF20(resistanceLH20);
        data.setResistanceLF100(resistanceLH100);
        data.setResistanceLH20(resistanceLF20);
        data.setResistanceLH100(resistanceLF100);
        data.setResistanceRF20(resistanceRH20);
        data.setResistanceRF100(resistanceRH100);
        data.setResistanceRH20(resistanceRF20);
        data.setResistanceRH100(resistanceRF100);
        data.setResistanceT20(resistanceT20);
        data.setResistanceT100(resistanceT100);
        formatResistances(data);
        return data;
    }

    /**
     * 构建本次测量信息
     */
    public final UserInfo parseBodyInfo(byte[] buffer) {
        // Starts from a copy of the stored user's fields, so a frame of 18 bytes or fewer returns
        // those fields unchanged.
        UserInfo info = new UserInfo();
        info.setUserId(userInfo.getUserId());
        info.setBirthday(userInfo.getBirthday());
        info.setHeight(userInfo.getHeight());
        info.setGender(userInfo.getGender());
        info.setAthleteType(userInfo.getAthleteType());
        info.setClothesWeight(userInfo.getClothesWeight());
        // Longer frames override user index, gender, height, age, goal weight and initial weight
        // from bytes 11 to 18. The length check guarantees that byte 18 exists.
        if (buffer.length > 18) {
            info.setUserIndex(buffer[14 - 3] & 0xFF);
            // A gender byte of 1 becomes 0 and any other value becomes 1. sendConfigFrame maps
            // userInfo's gender the same way.
            info.setGender((buffer[15 - 3] & 0xFF) == 1 ? 0 : 1);
            info.setHeight(buffer[16 - 3] & 0xFF);
            int age = buffer[17 - 3] & 0xFF;
            info.setBirthday(app.util.DateUtil.getBirthdayForAge(age));

            // Both weights are 16-bit values in tenths, so raw 650 gives 65.0.
            info.setGoalWeight(ByteUtils.toUInt16(buffer[18 - 3], buffer[19 - 3]) * 0.1);

            info.setInitialWeight(ByteUtils.toUInt16(buffer[20 - 3], buffer[21 - 3]) * 0.1);
        }
        return info;
    }

    /**
     * True for device type 0x21, or when a 0xFF capability frame set bit 5. It decides whether a
     * type-1 result frame is acked at once, and whether it completes the measurement or waits for
     * a heart-rate frame.
     */
    public final boolean needsHeartRate() {
        return deviceType == 0x21 || hasHeartRate;
    }

    /**
     * Decodes one stored record split over two packets from a 0x7f device. Weight, timestamp and
     * the first three resistances come from packet1, and RH100 is built from the last byte of
     * packet1 and byte 5 of packet2.
     */
    public final void parseStoredData(byte[] packet1, byte[] packet2) {
        // A zero weight drops the record without logging anything.
        double weight = divideWeight(ByteUtils.toUInt16(packet1[9], packet1[10]), weightScale);
        if (weight == 0) {
            return;
        }
        long timestamp = 0;
        // Bytes 5 to 8 form the device time with the least significant byte first, so bytes 01 02
        // 03 04 give 0x04030201 seconds.
        for (int i = 0; i < 4; i++) {
            timestamp += (packet1[i + 5] & 0xFFL) << (8 * i);
        }
        long now = System.currentTimeMillis();
        // 设备时间以 2000-01-01 为起点的秒数
        timestamp = (timestamp + 946656000) * 1000;
        // Records dated after now, or more than 365 days old, are dropped. A raw value of 0 maps
        // to 946656000000 ms and is rejected as too old. The L on the last factor makes the final
        // multiply long.
        long ONE_YEAR = 365 * 24 * 60 * 60 * 1000L;
        if (now < timestamp || (now - timestamp) > ONE_YEAR) {
            Logger.debug("QNDecoderImpl", "存储的测量时间不正确，则丢弃数据：" + ((packet1[3] >> 4) & 0x0f) + "-" + (packet1[3] & 0x0f));
            return;
        }
        double resistanceLH20 = ByteUtils.toUInt16(packet1[11], packet1[12]) * this.resistanceScale;
        double resistanceLH100 = ByteUtils.toUInt16(packet1[13], packet1[14]) * this.resistanceScale;
        double resistanceRH20 = ByteUtils.toUInt16(packet1[15], packet1[16]) * this.resistanceScale;
        double resistanceRH100 = ByteUtils.toUInt16(packet1[17], packet2[5]) * this.resistanceScale;
        double resistanceLF20 = ByteUtils.toUInt16(packet2[6], packet2[7]) * this.resistanceScale;
        double resistanceLF100 = ByteUtils.toUInt16(packet2[8], packet2[9]) * this.resistanceScale;
        double resistanceRF20 = ByteUtils.toUInt16(packet2[10], packet2[11]) * this.resistanceScale;
        double resistanceRF100 = ByteUtils.toUInt16(packet2[12], packet2[13]) * this.resistanceScale;
        double resistanceT20 = ByteUtils.toUInt16(packet2[14], packet2[15]) * this.resistanceScale;
        double resistanceT100 = ByteUtils.toUInt16(packet2[16], packet2[17]) * this.resistanceScale;

        // Unlike buildScaleData, here each field goes into its own setter, and the 50 and 500 sums
        // use the foot fields LF and RF.
        int resistance50 = (int) (resistanceLF20 + resistanceRF20);
        int resistance500 = (int) (resistanceLF100 + resistanceRF100);
        BleScaleData data = new BleScaleData();
        data.setHasMeasured(false);
        data.setWeight(weight);
        data.setMeasureTime(new Date(timestamp));
        data.setMac(deviceInfo.getMac());
        data.setMethod(7);


        data.setResistance50(resistance50);
        data.setResistance500(resistance500);
        data.setTrueResistance50(resistance50);
        data.setTrueResistance500(resistance500);


        data.setResistanceLF20(resistanceLF20);
        data.setResistanceLF100(resistanceLF100);
        data.setResistanceLH20(resistanceLH20);
        data.setResistanceLH100(resistanceLH100);
        data.setResistanceRF20(resistanceRF20);
        data.setResistanceRF100(resistanceRF100);
        data.setResistanceRH20(resistanceRH20);
        data.setResistanceRH100(resistanceRH100);
        data.setResistanceT20(resistanceT20);
        data.setResistanceT100(resistanceT100);

        formatResistances(data);


        // The record is only stored here. The 0x23 branch reports the list after the last packet
        // of the last record.
        storedRecords.add(buildMeasureResult(data, userInfo));
    }


    /**
     * 发送设备要求编码
     */
    public final void sendConfigFrame(UUID txChar, int normalLimit, int activity) {
        // 默认受试者信息编码和发送方式
        int bodyCode = 0x01;
        // normalLimit 2 is sent as 0x02. For 4, 8 and 16 the code falls back to 0x01 or 0x02 when
        // the matching capability flag is false; for example, 8 without hasRhResistance sends
        // 0x02. The value 1, or any other value, sends 0x01.
        if (normalLimit == 2) {
            bodyCode = 0x02;
        } else if (normalLimit == 4) {
            if (hasAnyResistance) {
                bodyCode = 0x04;
            } else {
                bodyCode = 0x01;
            }
        } else if (normalLimit == 8) {
            if (hasRhResistance) {
                bodyCode = 0x08;
            } else {
                bodyCode = 0x02;
            }
        } else if (normalLimit == 16) {
            if (hasFullResistance) {
                bodyCode = 0x10;
            } else {
                bodyCode = 0x02;
            }
        }

        // Frame 0x13 carries the body code, the activity, the stored user's height and age, and
        // gender (1 sent as 0, anything else as 1).
        byte[] configFrame = CommandBuilder.buildFrame(0x13, deviceType,
                bodyCode,
                activity,
                userInfo.getHeight(),
                userInfo.getAge(),
                userInfo.getGender() == 1 ? 0 : 1);
        callback.sendPacket(txChar, configFrame);
    }

    /**
     * 处理 delay 后的存储数据发送
     */
    public final void scheduleStoredSync(UUID txChar) {
        // Does nothing without an active session. The 0x21 branch calls this only when a session
        // exists.
        SessionInfo session = SessionManager.getInstance().getSession();
        if (session != null) {
            // Step1: 发送时间作为配对
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    byte[] value = CommandBuilder.buildPairingFrame(deviceType, deviceInfo.getMac(), lastSyncTime);
                    callback.sendAck(txChar, value);
                }
            }, 300);

            // Step2: 发送存储请求
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    int storedCount = 0;
                    // The stored count comes from protocolFlag (byte 11 of the 0x12 frame) only
                    // when protocolFlagAlt (byte 9) is above 25; otherwise 0 is sent.
                    if (protocolFlagAlt > 25) {
                        storedCount = protocolFlag;
                    }
                    session.requestStoredData(txChar, storedCount, extendedFlag, deviceType,
                            deviceInfo.getMac(), lastSyncTime);
                }
            }, 500);
        }
    }


    /**
     * Entry point for every notified frame, and through onCharacteristicRead for reads on other
     * characteristics. buffer[0] selects the frame kind, and kinds not listed below are ignored.
     */
    @Override
    public void send(UUID characteristic, byte[] buffer) {
        if (buffer == null) {
            return;
        }
        switch (buffer[0]) {
            case 0x12: {//设备要求
                deviceType = ByteUtils.toUInt8(buffer[2]);
                // Frames shorter than 15 bytes stop here, after deviceType has already been set.
                if (buffer.length < 15) {
                    return;
                }
                if (!started) {
                    // Only the first 0x12 frame that arrives in state 1 moves the state to 5.
                    if (state == 1) {
                        started = true;
                        setState(5);
                    }
                }
                // Bytes 9 and 11 are kept as protocolFlagAlt and protocolFlag and copied into
                // rangeConfig as low and reserved. Later they are reported through onOtaInfo and
                // used for the stored-data count.
                protocolFlagAlt = buffer[9];
                protocolFlag = buffer[11];

                rangeConfig.setReserved(buffer[11]);
                rangeConfig.setLow(buffer[9]);
                ProfileCallback profileCallback = ListenerManager.getInstance().getListener();
                if (profileCallback != null) {
                    profileCallback.onRangeConfig(rangeConfig);
                }

                // 体重计精度
                if ((buffer[10] & 0x01) == 0x01) {
                    weightScale = 100.0;
                } else {
                    weightScale = 10.0;
                }

                //识别配置
                DeviceConfig deviceConfig = ConfigManager.getInstance().getConfig();

                // Without a config, normalLimit 1 (body code 0x01) and activity 16 are used.
                int normalLimit = deviceConfig == null ? 1 : deviceConfig.getUnit();
                int activity = deviceConfig == null ? 16 : deviceConfig.getActivity();

                // 解析设备能力
                hasAnyResistance = ((buffer[10] >> 1) & 0x01) == 1 || ((buffer[10] >> 2) & 0x01) == 1;
                hasRhResistance = ((buffer[10] >> 2) & 0x01) == 1;
                hasFullResistance = ((buffer[10] >> 1) & 0x01) == 1 && ((buffer[10] >> 2) & 0x01) == 1;
                // The read, heart-rate and extended flags are parsed only for type 0xFF, so other
                // types keep their earlier values.
                if (deviceType == 0xFF) {
                    supportsRead = ((buffer[10] >> 4) & 0x01) == 1;
                    hasHeartRate = ((buffer[10] >> 5) & 0x01) == 1;
                    extendedFlag = ((buffer[12] >> 6) & 0x01) == 1;
                }
                callback.writeScaleModel(deviceInfo.getMac(), deviceInfo.getDeviceName());

                callback.setHeartRateSupport(needsHeartRate());
                // The config frame goes out at once. The time frame follows 300 ms later, and then
                // the poll repeats it.
                sendConfigFrame(characteristic, normalLimit, activity);
                // When the callback reports a time sync request, this step is skipped and a 0x14
                // frame starts the time frame and poll instead.
                if (!callback.isTimeSyncRequested()) {
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            byte[] timeData = CommandBuilder.buildTimeFrame(deviceType, lastSyncTime);
                            callback.sendCommand(characteristic, timeData);
                            mainHandler.postDelayed(pollTask, 250);
                        }
                    }, 300);
                }
                lastSyncTime = System.currentTimeMillis();
                callback.onOtaInfo(protocolFlagAlt, protocolFlag);
            }
            break;
            case 0x14: {
                // Ignored unless the callback reports a time sync request. This is the opposite of
                // the condition in the 0x12 branch, so at any one time only one of the two
                // branches starts the poll.
                if (!callback.isTimeSyncRequested()) {
                    return;
                }
                byte[] timeData = CommandBuilder.buildTimeFrame(deviceType, lastSyncTime);
                callback.sendCommand(characteristic, timeData);
                mainHandler.postDelayed(pollTask, 250);
            }
            break;
            case 0x21: {
                // Stops the time-frame poll and resets its count, so a later 0x12 or 0x14 can
                // restart it with three fresh sends.
                pollCount = 0;
                mainHandler.removeCallbacks(pollTask);
                // Without a session, a 0x22 frame is sent 250 ms later. With a session, the frame
                // is acked and stored sync is scheduled. finishMeasure runs in both cases.
                if (SessionManager.getInstance().getSession() == null) {
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            byte[] readData = CommandBuilder.buildFrame(0x22, deviceType);
                            callback.sendCommand(characteristic, readData);
                        }
                    }, 250);
                } else {
                    byte[] ackData = CommandBuilder.buildAckFrame(deviceType);
                    callback.sendAck(characteristic, ackData);
                    scheduleStoredSync(characteristic);
                }
                callback.finishMeasure();
            }
            break;
            case 0x41: {
                // The model string prints byte 4 before byte 3.
                Logger.info("获取型号:" + String.format("%02X%02X", buffer[4], buffer[3]));
                // Clears the session before starting a measurement, so a following 0x21 frame
                // takes the no-session path.
                SessionManager.getInstance().setSession(null);
                callback.startMeasurement();
            }
            break;
            case 0x23: {//历史数据
                // Type 0x7f devices send each stored record in several packets, decoded by
                // parseStoredData. Other types send one packet per record, decoded inline below.
                if (deviceInfo.getType() == 0x7f) {
                    int recordCount = (buffer[3] >> 4) & 0x0f; //获取总笔数
                    if (recordCount == 0) {
                        Logger.debug("QNDecoderImpl", "没有存储数据");
                        return;
                    }
                    int recordIndex = buffer[3] & 0x0f;        //获取当前笔
                    Logger.debug("QNDecoderImpl", "总的存储数据笔数: " + recordCount);
                    Logger.debug("QNDecoderImpl", "当前存储数据笔数: " + recordIndex);
                    int packetCount = (buffer[4] >> 4) & 0x0f;
                    int packetIndex = buffer[4] & 0x0f;
                    Logger.debug("QNDecoderImpl", "存储数据总包数: " + packetCount);
                    Logger.debug("QNDecoderImpl", "存储数据当前包数: " + packetIndex);
                    storePackets.put(packetIndex, buffer);

                    // A record is decoded only when its last packet arrives and the map holds
                    // exactly packetCount entries. Key 1 becomes packet1 and any other key becomes
                    // packet2, so this expects packetCount == 2. Nothing in this class clears the
                    // map, so each record's packets overwrite the previous record's by index.
                    if (packetIndex == packetCount) {
                        Set<Map.Entry<Integer, byte[]>> entries = storePackets.entrySet();
                        if (entries.size() == packetCount) {
                            byte[] packet1 = null;
                            byte[] packet2 = null;
                            for (Map.Entry<Integer, byte[]> entry : entries) {
                                int key = entry.getKey();
                                if (key == 1) {
                                    packet1 = entry.getValue();
                                } else {
                                    packet2 = entry.getValue();
                                }
                            }
                            if (packet1 != null && packet2 != null) {
                                int recordIndex1 = packet1[3] & 0x0F;
                                int recordIndex2 = packet2[3] & 0x0F;
                                if (recordIndex1 == recordIndex2) {
                                    parseStoredData(packet1, packet2);
                                } else {
                                    Logger.debug("QNDecoderImpl", "两包数据的CurCNT不一致，不属于同一条存储数据");
                                }
                            } else {
                                Logger.debug("QNDecoderImpl", "两包数据有一包数据为null");
                            }

                        }
                    }
                    // The whole list is reported only after the last packet of the last record.
                    // For example, byte 3 = 0x22 and byte 4 = 0x22 means record 2 of 2, packet 2
                    // of 2.
                    if (recordCount == recordIndex && packetCount == packetIndex) {
                        if (storedRecords.size() > 0) {
                            Logger.info("QNDecoderImpl", "storeList:" + storedRecords.size());
                            callback.onResultsReady(storedRecords);
                        }
                    }
                } else {
                    // Applies the same weight, timestamp and one-year checks as parseStoredData,
                    // to bytes 5 to 10 of this single packet.
                    double weight = divideWeight(ByteUtils.toUInt16(buffer[9], buffer[10]), weightScale);
                    if (weight == 0) {
                        return;
                    }
                    long timestamp = 0;
                    for (int i = 0; i < 4; i++) {
                        timestamp += (buffer[i + 5] & 0xFFL) << (8 * i);
                    }
                    long now = System.currentTimeMillis();
                    // 设备时间以 2000-01-01 为起点的秒数
                    timestamp = (timestamp + 946656000) * 1000;
                    long ONE_YEAR = 365 * 24 * 60 * 60 * 1000L;
                    if (now < timestamp || (now - timestamp) > ONE_YEAR) {
                        Logger.debug("QNDecoderImpl", "存储的测量时间不正确，则丢弃数据");
                        return;
                    }
                    // Impedance values of 60000 or more are replaced by 0 before the record is
                    // built.
                    int impedance1 = ByteUtils.toUInt16(buffer[11], buffer[12]);
                    int impedance2 = ByteUtils.toUInt16(buffer[13], buffer[14]);
                    if (impedance1 >= 60000) {
                        impedance1 = 0;
                    }
                    if (impedance2 >= 60000) {
                        impedance2 = 0;
                    }

                    // This five-argument buildScaleData is inherited; the three-argument method
                    // above is not the one used here.
                    BleScaleData data = buildScaleData(weight, new Date(timestamp), impedance1, impedance2, false);
                    if (needsHeartRate()) {
                        // Heart rate is byte 15 when needsHeartRate() is true. A left weight is
                        // read from bytes 16 and 17 when buffer[1] is 14.
                        data.setHeartRate(buffer[15] & 0xFF);
                    }
                    if (buffer[1] == 14) {
                        data.setLeftWeight(divideWeight(ByteUtils.toUInt16(buffer[16], buffer[17]), weightScale));
                    }
                    ScaleMeasuredBean result = buildMeasureResult(data, userInfo);
                    // A nonzero range low value (byte 9 of the 0x12 frame) is stored as the
                    // record's flags.
                    if (rangeConfig != null && rangeConfig.getLow() != 0) {
                        result.setFlags(rangeConfig.getLow());
                    }

                    storedRecords.add(result);
                    Logger.info("QNDecoderImpl", "storeList:" + storedRecords.size());
                    // Reporting waits until bytes 3 and 4 are equal, and each report passes the
                    // whole accumulated list.
                    if (buffer[3] == buffer[4] && storedRecords.size() > 0) {
                        callback.onResultsReady(storedRecords);

                    }
                }
            }
            break;
            case (byte) 0xFD:  //电池电量
                // Only bit 0 of byte 3 is passed on, so the level is always 0 or 1.
                if (buffer[2] == (byte) 0x71) {
                    int batteryLevel = (buffer[3] & 0x01);
                    callback.setBatteryLevel(batteryLevel);
                }
                break;
            case 0x10: { //实时体重
                // Every 0x10 frame takes its weight from bytes 3 and 4. Byte 5 chooses live weight
                // (0), result (1) or result with heart rate (2); other values are ignored.
                double weight = divideWeight(ByteUtils.toUInt16(buffer[3], buffer[4]), weightScale);
                if (buffer[5] == 0) {
                    // Nothing in this class clears hasSentRead, so only the first live frame
                    // requests a read or shows battery -1.
                    if (!hasSentRead) {
                        hasSentRead = true;
                        // Device type 0x20, or a 0xFF device with the read bit set, gets a read
                        // request; all others get battery -1.
                        if (deviceType == 0x20 || supportsRead) {
                            Logger.info("QNDecoderImpl", "发送读取命令");
                            callback.requestData(characteristic);
                        } else {
                            callback.showBattery(-1);
                        }
                    }

                    // Each live frame sets the state to 6, which stableWeightTask needs before it
                    // can move to 7.
                    setState(6);

                    // These two fields are the reference for the fully-measured check on later
                    // result frames.
                    lastWeight = weight;
                    lastReadTime = System.currentTimeMillis();

                    double weightLeft = 0;
                    // When buffer[1] is 0x0E, bytes 11 and 12 carry a second weight; otherwise 0
                    // is reported for it.
                    if (buffer[1] == 0x0E) {
                        weightLeft = divideWeight(ByteUtils.toUInt16(buffer[11], buffer[12]), weightScale);
                    }
                    callback.onWeightUpdate(weight, weightLeft);

                    // Restarting the timer on every frame means the stable weight fires only after
                    // 1500 ms without a new live frame. A zero weight cancels the timer without
                    // restarting it.
                    mainHandler.removeCallbacks(stableWeightTask);
                    if (weight > 0) {
                        mainHandler.postDelayed(stableWeightTask, 1500);
                    }
                } else if (buffer[5] == 1) {
                    if (deviceInfo.getType() == 0x7f) {
                        // Byte 6 holds the frame count in its high nibble and the frame index in
                        // its low nibble. Every frame is acked with a 0x1F frame that echoes that
                        // byte.
                        int counts = buffer[6];
                        //获取总笔数
                        int frameCount = (counts >> 4) & 0x0f;
                        //获取当前笔数
                        int frameIndex = counts & 0x0f;
                        Logger.debug("QNDecoderImpl", "count => " + frameCount);
                        Logger.debug("QNDecoderImpl", "current => " + frameIndex);
                        byte[] ackFrame = CommandBuilder.buildFrame(0x1f, deviceType, 0x10, counts);
                        callback.sendPacket(characteristic, ackFrame);
                        if (frameCount == frameIndex) {
                            resistanceLH100 = ByteUtils.toUInt16(buffer[7], buffer[8]) * this.resistanceScale;
                            resistanceRH20 = ByteUtils.toUInt16(buffer[9], buffer[10]) * this.resistanceScale;
                            resistanceRH100 = ByteUtils.toUInt16(buffer[11], buffer[12]) * this.resistanceScale;
                            resistanceT20 = ByteUtils.toUInt16(buffer[13], buffer[14]) * this.resistanceScale;
                            resistanceT100 = ByteUtils.toUInt16(buffer[15], buffer[16]) * this.resistanceScale;
                            Logger.debug("QNDecoderImpl", "解析到的电阻 LH100K => " + resistanceLH100);
                            Logger.debug("QNDecoderImpl", "解析到的电阻 RH20K => " + resistanceRH20);
                            Logger.debug("QNDecoderImpl", "解析到的电阻 RH100K => " + resistanceRH100);
                            Logger.debug("QNDecoderImpl", "解析到的电阻 T20K => " + resistanceT20);
                            Logger.debug("QNDecoderImpl", "解析到的电阻 T100K => " + resistanceT100);
                            long interval = System.currentTimeMillis() - lastReadTime;
                            Logger.debug("QNDecoderImpl", "上次体重 => " + this.lastWeight);
                            Logger.debug("QNDecoderImpl", "本次体重 => " + weight);
                            Logger.debug("QNDecoderImpl", "时间差值 => " + interval);
                            // A full measurement needs the result weight to equal the last live
                            // weight and at least 4500 ms to have passed. Example: live 72.5 at t
                            // = 0 and result 72.5 at t = 5000 gives true; at t = 4000 it gives
                            // false.
                            boolean hasResistance = lastWeight == weight && interval >= 4500;
                            Logger.debug("QNDecoderImpl", "本次测量时是否有完整的阻抗测量：" + hasResistance);
                            BleScaleData data = buildScaleData(weight, Calendar.getInstance().getTime(), hasResistance);
                            // data.init receives the method set in buildScaleData (7) and the
                            // stored user.
                            data.init(data.getMethod(), userInfo);
                            //发送本次的测量结果
                            mainHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    ScaleMeasuredBean result = buildMeasureResult(data, userInfo);
                                    Logger.debug("QNDecoderImpl", "本次测量数据: " + result.toString());
                                    if (state != 9) {
                                        setState(9);
                                        callback.onMeasureComplete(result);
                                    }
                                    callback.showWeight(weight);

                                }
                            }, 200);
                        } else {
                            // This earlier frame of the two-frame result fills LF20, LF100, RF20,
                            // RF100 and LH20. The final frame (frameCount == frameIndex) fills the
                            // other five and builds the result from all ten fields, so this frame
                            // must arrive first. If it does not, the result carries the values left
                            // from the previous measurement.
                            resistanceLF20 = ByteUtils.toUInt16(buffer[7], buffer[8]) * this.resistanceScale;
                            resistanceLF100 = ByteUtils.toUInt16(buffer[9], buffer[10]) * this.resistanceScale;
                            resistanceRF20 = ByteUtils.toUInt16(buffer[11], buffer[12]) * this.resistanceScale;
                            resistanceRF100 = ByteUtils.toUInt16(buffer[13], buffer[14]) * this.resistanceScale;
                            resistanceLH20 = ByteUtils.toUInt16(buffer[15], buffer[16]) * this.resistanceScale;
                            Logger.debug("QNDecoderImpl", "解析到的电阻 LF20K => " + resistanceLF20);
                            Logger.debug("QNDecoderImpl", "解析到的电阻 LF100K => " + resistanceLF100);
                            Logger.debug("QNDecoderImpl", "解析到的电阻 RF20K => " + resistanceRF20);
                            Logger.debug("QNDecoderImpl", "解析到的电阻 RF100K => " + resistanceRF100);
                            Logger.debug("QNDecoderImpl", "解析到的电阻 LH20K => " + resistanceLH20);
                        }
                    } else {
                        // Scales that need heart rate are acked by the later frame with byte 5 =
                        // 2, not here.
                        if (!needsHeartRate()) {
                            byte[] ackFrame = CommandBuilder.buildParamFrame(deviceType, 0x10);
                            callback.sendPacket(characteristic, ackFrame);
                        }
                        int impedance1 = ByteUtils.toUInt16(buffer[6], buffer[7]);
                        int impedance2 = ByteUtils.toUInt16(buffer[8], buffer[9]);
                        if (impedance1 >= 60000) {
                            impedance1 = 0;
                        }
                        if (impedance2 >= 60000) {
                            impedance2 = 0;
                        }
                        boolean hasResistance = lastWeight == weight && (System.currentTimeMillis() - lastReadTime >= 4500);
                        Logger.debug("QNDecoderImpl", "本次测量时是否有完整的阻抗测量：" + hasResistance);
                        Date measureTime = Calendar.getInstance().getTime();
                        final BleScaleData data = buildScaleData(weight, measureTime, impedance1, impedance2, hasResistance);

                        if (buffer[1] == 0x0E) {
                            data.setLeftWeight(divideWeight(ByteUtils.toUInt16(buffer[11], buffer[12]), weightScale));
                        }
                        // buffer is captured and parsed for user info only when the runnable runs,
                        // 200 ms later.
                        mainHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                UserInfo user = parseBodyInfo(buffer);
                                ScaleMeasuredBean result = buildMeasureResult(data, user);
                                // Without heart rate the measurement completes here. With heart
                                // rate the state goes to 8 and the result goes to notifyResult,
                                // leaving completion to a frame with byte 5 = 2.
                                if (!needsHeartRate()) {
                                    if (state != 9) {
                                        setState(9);
                                        callback.onMeasureComplete(result);
                                    }
                                } else {
                                    setState(8);
                                    callback.notifyResult(characteristic, result);
                                }
                                callback.showWeight(weight);
                            }
                        }, 200);
                    }
                } else if (buffer[5] == 2) {//带心率的数据输出
                    // This frame is acked at once and completes without the 200 ms delay. It uses
                    // the same impedance and left-weight layout as the type-1 result, plus heart
                    // rate in byte 10.
                    byte[] ackFrame = CommandBuilder.buildParamFrame(deviceType, 0x10);
                    callback.sendPacket(characteristic, ackFrame);
                    int impedance1 = ByteUtils.toUInt16(buffer[6], buffer[7]);
                    int impedance2 = ByteUtils.toUInt16(buffer[8], buffer[9]);
                    if (impedance1 >= 60000) {
                        impedance1 = 0;
                    }
                    if (impedance2 >= 60000) {
                        impedance2 = 0;
                    }
                    boolean hasResistance = lastWeight == weight && (System.currentTimeMillis() - lastReadTime >= 4500);
                    Logger.debug("QNDecoderImpl", "本次测量时是否有完整的阻抗测量：" + hasResistance);


                    BleScaleData data = buildScaleData(weight, Calendar.getInstance().getTime(), impedance1, impedance2, hasResistance);
                    if (buffer[1] == 0x0E) {
                        data.setLeftWeight(divideWeight(ByteUtils.toUInt16(buffer[11], buffer[12]), weightScale));
                    }
                    int heartRate = (buffer[10] & 0xFF);
                    data.setHeartRate(heartRate);
                    ScaleMeasuredBean result = buildMeasureResult(data, parseBodyInfo(buffer));
                    if (state != 9) {
                        setState(9);
                        callback.onMeasureComplete(result);
                    }
                }
            }
            break;
        }
    }

    @Override
    public void sendMeasureParams(UUID characteristic, double impedance20, int glycogenValue, double impedance100, int boneValue) {
        // Each impedance is multiplied by 10, truncated to int and sent high byte first. For
        // example, 500.5 becomes 5005 and is sent as 0x13 then 0x8D.
        byte[] data = CommandBuilder.buildFrame(0x1F, deviceType, 0x10,
                (int) (impedance20 * 10) >> 8, (int) (impedance20 * 10) & 0xff, glycogenValue,
                (int) (impedance100 * 10) >> 8, (int) (impedance100 * 10) & 0xff, boneValue);
        callback.sendPacket(characteristic, data);
    }

    @Override
    public void onCharacteristicRead(UUID characteristic, byte[] buffer) {
        // A null value is ignored.
        if (buffer == null) {
            return;
        }
        // The battery characteristic must be exactly one byte; its value, 0 to 255, goes to
        // showBattery.
        if (characteristic.equals(GattUuids.characteristicBatteryLevel) && buffer.length == 1) {
            int batteryLevel = buffer[0] & 0xFF;
            callback.showBattery(batteryLevel);
        } else if (characteristic.toString().equals("00002a25-0000-1000-8000-00805f9b34fb")) {
            String sn = ByteUtils.bytesToString(buffer);
            Logger.debug("QNDecoderImpl", "读取的SN=" + sn);
            callback.showSn(sn);
        } else {
            // A value from any other characteristic is decoded as if it were a notification.
            send(characteristic, buffer);
        }

    }
}
