/*
 * Decodes notification frames from a body-composition scale and answers with command frames, with
 * send dispatching each frame on its first byte. A handshake runs in order: the capability frame
 * (0x12) sets precision and feature flags and triggers the measure-mode command, its reply (0x14)
 * triggers one time sync, and the time reply (0x21) either deletes cached users or syncs the
 * current user's profile. Live weight frames (0x10) step through real-time, stable and finished
 * phases, and finished results are parsed into ScaleMeasuredBean objects and reported through the
 * callback 200 ms later. Stored records come either as single 0x23 frames or, at protocol level
 * 0x81, as three-packet groups (0x23 then 0x24/0x25), and they are collected in pendingRecords and
 * flushed as one list when the current count reaches the total. The flags written during the
 * handshake are read later by sendMeasureMode, the parsers and identifyWeight, so those calls
 * depend on the 0x12 frame having arrived first.
 */
package app.device.vadecoder;

import app.config.ComputeUtil;
import app.scale.bean.DeviceConfig;
import app.scale.bean.RangeConfig;
import app.scale.bean.ScaleDevice;
import app.scale.bean.ScaleMeasuredBean;
import app.scale.bean.UserInfo;

import com.qingniu.scale.model.BleScaleData;

import common.log.Logger;
import app.scale.config.ConfigManager;
import app.scale.config.UserListCache;
import scale.sdk.ble.util.ByteUtils;
import sdk.scale.device.wsp.model.result.DeleteUserResult;
import sdk.scale.device.wsp.model.result.RegisterUserResult;
import sdk.scale.device.wsp.model.result.UserAccessResult;
import sdk.scale.device.wsp.model.request.UserDeleteItem;

import scale.ble.protocol.CommandBuilder;
import scale.ble.protocol.DecoderBase;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Holds per-connection protocol state that incoming frames set; userInfo, deviceInfo, mainHandler
 * and state come from DecoderBase.
 */
public class VaDecoderImpl extends DecoderBase implements ScaleDecoder {
    // 是否支持方案A
    public boolean supportsModeA;
    // 是否为扩展模式
    public boolean isExtendedMode;
    /**
     * Set from the capability frame only when both the mode bit and the extended bit are set; it
     * lets sendMeasureMode send unit 16.
     */
    public boolean isMultiIndicatorMode;
    // 与设备协商后的用户索引
    public int userIndex;
    // 是否为单位模式
    public int unitMode;
    // 精度
    public double weightPrecision = 0.1;
    // 是否支持心率
    public boolean hasHeartRate;
    // 最近一次实时重量的时间
    public long lastMeasureTime;
    /**
     * Weight of the most recent real-time sample, reported as the stable weight and compared with
     * the final weight in parseWeightData.
     */
    public double lastWeight;
    /**
     * Cleared on every real-time sample and set once the stable weight is reported, so
     * onWeightStable fires at most once between real-time samples even when both a stable and a
     * finished frame arrive.
     */
    public boolean isWeightReported;
    /**
     * Makes the time sync go out only on the first 0x14 reply.
     */
    public boolean hasSentTime;
    /**
     * Makes user deletion or profile sync run only on the first 0x21 reply.
     */
    public boolean hasSyncedUsers;
    public DecoderCallback callback;
    /**
     * Stored records collected until the device marks the last one by a current count equal to the
     * total.
     */
    public List<ScaleMeasuredBean> pendingRecords = new ArrayList<>();
    /**
     * Only the level is read in this class, to pick the three-packet path when it is 0x81.
     */
    public RangeConfig protocolState;

    /**
     * Holds the live finished weight frame followed by the 0x15 and 0x16 packets; a result is
     * built only when 0x16 finds exactly three queued.
     */
    public ConcurrentLinkedQueue<byte[]> pendingBodyPackets = new ConcurrentLinkedQueue<>();
    // 缓存存储的体成分数据包
    public ConcurrentLinkedQueue<byte[]> pendingStoredPackets = new ConcurrentLinkedQueue<>();
    /**
     * Set from bit 5 of byte 16 in the capability frame; identifyWeight sends nothing while it is
     * false.
     */
    public boolean isIdentifyEnabled;

    public VaDecoderImpl(ScaleDevice deviceInfo, UserInfo userInfo, DecoderCallback callback) {
        super(deviceInfo, userInfo, callback);
        this.callback = callback;
        // Level comes from the device's protocol level and high from the configured unit.
        // Level 0x81 routes body and stored data into the three-packet path.
        this.protocolState = new RangeConfig();
        this.protocolState.setLevel(deviceInfo.getType());
        DeviceConfig deviceConfig = ConfigManager.getInstance().getConfig();
        this.protocolState.setHigh(deviceConfig.getUnit());
    }

    /**
     * 发送删除部分指定用户
     * @param userMask，用户索引掩码，1，2，4，8，16，32，64，128分别表示第1到第8个用户。
     * @param mode  未使用
     */
    public void sendDeleteUser(int userMask, int mode){
        // A stored gender of 1 maps to 0 in the frame and every other value to 1; height is sent
        // in tenths and split into two bytes, so 170 becomes 1700.
        int gender = userInfo.getGender() == 1 ?  0: 1;
        int age = userInfo.getAge();
        byte[] heights = ByteUtils.toBytes(userInfo.getHeight() * 10, 2);
        int heightLow = heights[0];
        int heightHigh = heights[1];
        int level = userInfo.getAthleteType();
        // Unlike syncUserInfo, the mask sits in the index slot, the weight slots are zero, 0x4 is
        // the sub-command and no algorithm byte is appended.
        byte[] bytes = CommandBuilder.buildFrame(0xa0, 0x4, userMask, 0, 0, gender, age, heightLow, heightHigh, level);
        Logger.debug("VADecoderImpl", "deleteUser: " + ByteUtils.toHexString(bytes));
        this.callback.sendData(null,bytes);
    }

    /**
     * Builds a mask where index n sets bit n-1, so indices 1 and 3 give 1 | 4 = 5; indices of 0 or
     * below are skipped and an empty list sends a mask of 0.
     */
    public void sendDeleteUsers(ArrayList<UserDeleteItem> list){
        int userMask = 0;
        for (UserDeleteItem userDeleteItem : list) {
            if (userDeleteItem.getIndex() > 0){
                userMask = userMask | (1<<(userDeleteItem.getIndex() - 1));
            }
        }
        sendDeleteUser(userMask,0);
    }

    /**
     * Sends unit, activity and the custom body-info bitmask for userIndex; it is called from the
     * 0x12 handler after the capability flags it reads have been set.
     */
    public final void sendMeasureMode(final UUID notificationUid){
        DeviceConfig config = ConfigManager.getInstance().getConfig();
        // Without a device config the unit falls back to 1 (kg) and the activity to 16.
        int unit= config == null ? ComputeUtil.UNIT_KG :  config.getUnit();
        int activity = config == null ? 16 : config.getActivity();
        // A missing custom config sends 0 for the body-info bits.
        int bodyInfo = userInfo.getCustomConfig() == null ? 0 : userInfo.getCustomConfig().toBitmask();
        int scaleUnit = 16;
        // Units 4, 8 and 16 use their own value only when the matching capability was reported.
        // Otherwise they fall back to 1, 2 and 2, and unknown units use 1.
        switch (unit){
            case 1:
                scaleUnit = 1;
                break;
            case 2:
                scaleUnit = 2;
                break;
            case 4:
                if (supportsModeA){
                    scaleUnit = 4;
                }else {
                    scaleUnit = 1;
                }
                break;
            case 8:
                if (isExtendedMode){
                    scaleUnit = 8;
                }else {
                    scaleUnit = 2;
                }
                break;
            case 16:
                if (isMultiIndicatorMode){
                    scaleUnit = 16;
                }else {
                    scaleUnit = 2;
                }
                break;
            default:
                scaleUnit = 1;
                break;
        }
        // The frame carries userIndex as taken from the 0x12 frame, followed by two zero bytes;
        // the device answers with 0x14.
        this.callback.sendData(notificationUid, CommandBuilder.buildFrame(0x13, userIndex, scaleUnit, activity, bodyInfo, 0, 0));
    }

    /**
     * The time frame is built from the current wall-clock milliseconds and userIndex; its 0x21
     * reply continues the handshake.
     */
    public void sendTimeSync(){
        this.callback.sendData(null, CommandBuilder.buildTimeFrame(userIndex, System.currentTimeMillis()));
    }

    /**
     * Sends the current user's profile with a sub-command chosen below; it runs after the first
     * time reply, after a successful registration and after each delete result.
     */
    public void syncUserInfo() {
        int gender = userInfo.getGender() == 1 ?  0: 1;
        int age = userInfo.getAge();
        byte[] heights = ByteUtils.toBytes(userInfo.getHeight() * 10, 2);
        int heightLow = heights[0];
        int heightHigh = heights[1];
        int level = userInfo.getAthleteType();
        int algorithm = userInfo.getAlgorithm();//身体类型
        int commandLength = 2;
        int index, weightHigh, weightLow;
        // Visitors use index 0xfe with fixed weight bytes instead of the weight setting.
        if (userInfo.isVisitor()){
            commandLength = 2;
            index = 0xfe;
            weightHigh = 0xee;
            weightLow = 0xff;
        }else {
            index = userInfo.getUserIndex();
            // A registered index above 0 uses sub-command 2; otherwise the index is forced to 0
            // and sub-command 1 is used, with the weight setting sent in both cases.
            if (index > 0){
                byte[] bytes = ByteUtils.toBytes(userInfo.getWeightSetting(), 2);
                weightLow = bytes[0];
                weightHigh = bytes[1];
                commandLength = 2;
            }else {
                byte[] bytes = ByteUtils.toBytes(userInfo.getWeightSetting(), 2);
                weightLow = bytes[0];
                weightHigh = bytes[1];
                commandLength = 1;
                index = 0;
            }
        }
        // Gender, age, both height bytes, athlete level and algorithm follow the weight bytes.
        byte[] bytes = CommandBuilder.buildFrame(0xa0, commandLength, index, weightLow, weightHigh, gender, age, heightLow, heightHigh, level, algorithm);
        Logger.debug("VADecoderImpl", "syncUserInfo: " + ByteUtils.toHexString(bytes));
        this.callback.sendData(null,bytes);
    }

    @Override
    public void send(UUID notificationUid, byte[] data) {
        // Frames are dispatched on their first byte; null or empty frames are ignored, and each
        // case checks the minimum length it reads before indexing.
        if (!hasLength(data, 1)) {
            return;
        }
        switch (data[0]) {
            case 0x21:
                if (!hasLength(data, 4)) {
                    return;
                }
                // Byte 3 equal to 1 marks a successful time sync.
                Logger.debug("VADecoderImpl", "同步时间的回复: " + (data[3] == 0x01));
                // 同步用户列表
                if (!hasSyncedUsers) {
                    hasSyncedUsers = true;
                    List<UserDeleteItem> list = UserListCache.getInstance().getList();
                    if (list != null && !list.isEmpty()) {
                        // 批量删除用户
                        ArrayList<UserDeleteItem> deleteItems = new ArrayList<>();
                        // The cached list is copied, cleared and reset to null before sending so
                        // the same entries are not deleted twice; returning here skips
                        // syncUserInfo, which runs instead when the 0xA1 delete result arrives.
                        deleteItems.addAll(list);
                        list.clear();
                        UserListCache.getInstance().setList(null);
                        sendDeleteUsers(deleteItems);
                        return;
                    }
                    syncUserInfo();
                }
                break;
            case 0x14:
                if (!hasLength(data, 6)) {
                    return;
                }
                // Byte 5 is the success flag and bit 0 of byte 3 becomes unitMode, which switches
                // how muscle, bone and lean mass are scaled in the parsers.
                boolean success = data[5] == 0x01;
                unitMode = data[3] & 0x01;
                Logger.debug("VADecoderImpl", "设置秤端单位与息屏时间的回复: " + success);
                if (!hasSentTime) {
                    hasSentTime = true;
                    sendTimeSync();
                }
                // Both callbacks fire on every 0x14 reply, while the time sync goes out only on
                // the first.
                this.callback.onDeviceConfigured();
                this.callback.onUnitModeChanged(success);
                break;
            case 0x12:
                if (!hasLength(data, 17)) {
                    return;
                }
                // userIndex is read as an unsigned byte, so 0xFE becomes 254 rather than -2.
                userIndex = ByteUtils.toUnsignedInt(data[2]);
                byte syncHigh = data[9];
                byte syncLow = data[11];
                int protocolLevel = data[10];
                // Bit 0 of byte 10 selects precision: set gives 0.01, clear gives 0.1, later
                // applied to raw weights through multiplyWeight.
                if ((protocolLevel & 1) == 1) {
                    weightPrecision = 0.01;
                } else {
                    weightPrecision = 0.1;
                }
                // supportsModeA is true when bit 1 or bit 2 is set, isExtendedMode follows bit 2
                // and isMultiIndicatorMode needs both; a level byte of 0x06 sets all three, 0x04
                // sets the first two and 0x02 sets only supportsModeA.
                int mode = (protocolLevel >> 1) & 1;
                boolean isModeA = mode == 0x01;
                if (!isModeA){
                    int extendedMode = (protocolLevel >> 2) & 1;
                    isModeA = extendedMode == 0x01;
                }
                supportsModeA = isModeA;
                int extendedMode = (protocolLevel >> 2) & 1;
                isExtendedMode = extendedMode == 0x01;
                isMultiIndicatorMode = mode == 1 && extendedMode == 1;
                int otaMode = (protocolLevel >> 3) & 1;
                int writeMode = (protocolLevel >> 4) & 1;
                // Bit 5 enables the heart-rate byte in finished weight frames and the heart index
                // in bone packets, which also raises the weight-frame minimum from 13 to 14 bytes.
                hasHeartRate = ((protocolLevel >> 5) & 1) == 0x01;
                int twoMode = (protocolLevel >> 7) & 1;
                int scanMode = (data[15] >> 5) & 1;
                int otherMode2 = (data[16] >> 1) & 1;
                int otherMode3 = (data[16] >> 4) & 1;
                isIdentifyEnabled = ((data[16] >> 5) & 1) == 0x01;
                // The capability flags must be set before this call, because sendMeasureMode reads
                // them to pick the unit sent.
                sendMeasureMode(notificationUid);
                break;
            case (byte) 0xA3:
                if (!hasLength(data, 3)) {
                    return;
                }
                // Byte 2 equal to 1 is reported through onIdentifyResult as success.
                boolean result = data[2] == 0x01;
                Logger.info("VADecoderImpl", "秤端回复设置识别重量结果 " + result);
                this.callback.onIdentifyResult(result);
                break;
            case 0x10:
                if (!hasLength(data, 7)) {
                    return;
                }
                // Byte 4 selects the phase: 0 real-time, 1 stable, 2 finished; any other value
                // returns with no update.
                int metricType = data[3];
                int intervalStatus = data[4];
                // The raw two-byte weight is converted by multiplyWeight with the precision taken
                // from the capability frame.
                int rawWeight = ByteUtils.bytesToInt(data[5], data[6]);
                double weight = multiplyWeight(rawWeight,weightPrecision);
                if (intervalStatus == 0) { //实时的重量数据
                    // A new real-time sample re-arms the stable-weight report and records the
                    // weight and time that parseWeightData later uses to judge the impedance
                    // measurement.
                    isWeightReported = false;
                    Logger.debug("VADecoderImpl", "实时的重量数据");
                    setState(6);
                    lastWeight = weight;
                    lastMeasureTime = System.currentTimeMillis();
                } else if (intervalStatus == 2) {//结束
                    // If no stable frame came first, the finished frame reports the stable weight,
                    // using the last real-time value rather than this frame's weight.
                    if (!isWeightReported){
                        isWeightReported = true;
                        this.callback.onWeightStable(lastWeight);
                    }
                    // At level 0x81 the finished frame becomes the first of three queued packets
                    // and the result waits for 0x15 and 0x16; clearing first drops any partial
                    // group.
                    if (this.protocolState.getLevel() == 0x81){
                        Logger.debug("VADecoderImpl", "进入VA TN屏多指标逻辑");
                        pendingBodyPackets.clear();
                        pendingBodyPackets.add(data);
                        return;
                    }else {
                        Logger.debug("VADecoderImpl", "本次测量完成");
                    }
                    // The heart-rate byte at index 13 makes the minimum 14 bytes when hasHeartRate
                    // is set.
                    if (!hasLength(data, hasHeartRate ? 14 : 13)) {
                        return;
                    }
                    // The parameter frame is sent first and the result is parsed 200 ms later on
                    // mainHandler; the runnable captures this frame.
                    this.callback.sendData(notificationUid, CommandBuilder.buildParamFrame(userIndex, 0x10));
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ScaleMeasuredBean scaleMeasureBean = parseWeightData(data);
                            scaleMeasureBean.setScaleProtocolType(2);
                            // The state 9 check together with setState(9) keeps onMeasureComplete
                            // from firing again for the same measurement if another completion
                            // task runs.
                            if (state != 9) {
                                setState(9);
                                callback.onMeasureComplete(scaleMeasureBean);
                            }
                        }
                    }, 200);
                    return;
                } else if (intervalStatus == 1) {//稳定
                    Logger.debug("VADecoderImpl", "正在测量体脂");
                    // In the stable phase the stable weight is reported once, and onWeightUpdate
                    // below still runs with this frame's weight.
                    setState(7);
                    if (!isWeightReported){
                        isWeightReported = true;
                        this.callback.onWeightStable(lastWeight);
                    }
                } else {
                    return;
                }
                // Only the real-time and stable phases reach this update; the finished phase has
                // already returned.
                this.callback.onWeightUpdate(weight, 0);
                break;
            case 0x15:
                // The composition packet joins the queue after the finished weight frame.
                pendingBodyPackets.add(data);
                break;
            case 0x16:
                pendingBodyPackets.add(data);
                // Packets leave in arrival order: weight frame, composition, bone; any other count
                // only logs and the queue is not touched.
                if (pendingBodyPackets.size() == 3){
                    byte[] weightPacket = pendingBodyPackets.poll();
                    byte[] compositionPacket = pendingBodyPackets.poll();
                    byte[] bonePacket = pendingBodyPackets.poll();
                    int len = weightPacket.length + compositionPacket.length + bonePacket.length;
                    // Each packet must reach the length its parser reads and together they must
                    // reach 47 bytes, or the group is dropped with nothing reported.
                    if (len < 47 || !hasLength(weightPacket, hasHeartRate ? 14 : 13) || !hasLength(compositionPacket, 15) || !hasLength(bonePacket, 15)){
                        Logger.debug("VADecoderImpl", "人体成分数据长度异常");
                        return;
                    }
                    Logger.debug("VADecoderImpl", "本次测量完成");
                    this.callback.sendData(notificationUid, CommandBuilder.buildParamFrame(userIndex, 0x10));
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Weight, impedance, body fat and heart rate come from the weight
                            // frame, then the composition and bone packets fill the remaining
                            // fields of the same bean.
                            ScaleMeasuredBean scaleMeasureBean = parseWeightData(weightPacket);
                            fillBodyComposition(compositionPacket,scaleMeasureBean);
                            fillBoneData(bonePacket,scaleMeasureBean);
                            if (state != 9) {
                                setState(9);
                                callback.onBodyMeasureResult(scaleMeasureBean);
                            }
                        }
                    }, 200);
                }else {
                    Logger.debug("VADecoderImpl", "人体成分数据接收异常");
                }
                break;
            case 0x24://存储数值
            case 0x25:
                // Both stored packet types follow the 0x23 header queued at level 0x81; once three
                // are queued they are parsed as header, composition, bone.
                pendingStoredPackets.add(data);
                if (pendingStoredPackets.size() == 3){
                    byte[] weightPacket = pendingStoredPackets.poll();
                    byte[] compositionPacket = pendingStoredPackets.poll();
                    byte[] bonePacket = pendingStoredPackets.poll();
                    int len = weightPacket.length + compositionPacket.length + bonePacket.length;
                    if (len < 52 || !hasLength(weightPacket, 18) || !hasLength(compositionPacket, 15) || !hasLength(bonePacket, 15)){
                        Logger.debug("VADecoderImpl", "人体成分存储数据长度异常");
                        return;
                    }
                    // Both counts come from the header packet, bytes 3 and 4, read unsigned.
                    int totalCNT = weightPacket[3] & 0xFF;
                    int curCNT = weightPacket[4] & 0xFF;

                    ScaleMeasuredBean scaleMeasureBean = parseStoredRecord(weightPacket);
                    fillBodyComposition(compositionPacket,scaleMeasureBean);
                    fillBoneData(bonePacket,scaleMeasureBean);
                    pendingRecords.add(scaleMeasureBean);

                    Logger.info("VADecoderImpl", "storeList:" + pendingRecords.size());
                    // When the current count equals the total, a copy of the list goes to
                    // onResultsReady and the shared list is cleared; with a total of 3 the flush
                    // happens on the record marked 3.
                    if (totalCNT == curCNT && pendingRecords.size() > 0) {
                        List<ScaleMeasuredBean> copiedStoreList = new ArrayList<>(pendingRecords);
                        pendingRecords.clear();
                        this.callback.onResultsReady(copiedStoreList);
                    }
                }



                break;
            case 0x23:
                if (!hasLength(data, 5)) {
                    return;
                }
                // Header counts are unsigned bytes; a total of 0 means nothing is stored and
                // handling stops.
                int totalCNT = data[3] & 0xFF;
                int curCNT = data[4] & 0xFF;
                if (totalCNT == 0) {
                    Logger.debug("VADecoderImpl", "没有存储数据");
                    return;
                }
                if (!hasLength(data, 10)) {
                    return;
                }
                int storeUserIndex = data[5] & 0xFF;

                Logger.debug("VADecoderImpl", "totalCNT: " + totalCNT);
                Logger.debug("VADecoderImpl", "curCNT: " + curCNT);
                Logger.debug("VADecoderImpl", "storeUserIndex: " + storeUserIndex);
                // 存储的测量时间
                long time = 0;
                // The seconds counter is four little-endian bytes at 6 to 9, so 0x10, 0x00, 0x00,
                // 0x00 gives 16.
                for (int i = 0; i < 4; i++) {
                    time |= (data[6 + i] & 0xFFL) << (i * 8);
                }
                long now = System.currentTimeMillis();
                // 秤端时间以2000-01-01 00:00(东八区)为起点
                long measureTime = (time + 946656000L) * 1000;
                // 早于当前时间一年以上的数据视为无效
                if (now < measureTime || (now - measureTime) > 31536000000L) {
                    Logger.debug("VADecoderImpl", "存储的测量时间不正确，则丢弃数据");
                    return;
                }
                // At level 0x81 the time-window check runs here on the header, and the record
                // itself is built when 0x24 and 0x25 complete the group.
                if (this.protocolState.getLevel() == 0x81){
                    Logger.debug("VADecoderImpl", "存储数据 进入VA-TN逻辑");
                    pendingStoredPackets.clear();
                    pendingStoredPackets.add(data);
                    return;
                }
                if (!hasLength(data, 18)) {
                    return;
                }
                int storedWeight = ByteUtils.bytesToInt(data[10], data[11]);
                int storedImp20kl = ByteUtils.bytesToInt(data[12], data[13]);
                int storedImp20kr = ByteUtils.bytesToInt(data[14], data[15]);
                // Impedance readings of 60000 or more are treated as absent and stored as 0, as in
                // the live parsers.
                if (storedImp20kl >= 60000) {
                    storedImp20kl = 0;
                }
                if (storedImp20kr >= 60000) {
                    storedImp20kr = 0;
                }
                int storedBodyfat = ByteUtils.bytesToInt(data[16], data[17]);

                double realWeight = multiplyWeight(storedWeight,weightPrecision);
                // Body fat arrives in tenths, so 215 becomes 21.5.
                double bodyfat = storedBodyfat * 0.1;
                BleScaleData scaleData = buildScaleData(realWeight, new Date(measureTime), storedImp20kl, storedImp20kr, false);
                scaleData.setMethod(deviceInfo.getMeasureMethod());


                // The bean is built on userInfo.clone(), and the stored user index is then set on
                // the bean's user.
                ScaleMeasuredBean scaleMeasureBean = buildMeasureResult(scaleData, userInfo.clone());
                scaleMeasureBean.setScaleProtocolType(2);
                UserInfo user = scaleMeasureBean.getUser();
                user.setUserIndex(storeUserIndex);
                // For any user byte other than 0xF0 the bean goes through generate(); a null
                // result drops the record, otherwise the header's body fat is written onto the
                // generated data, while with 0xF0 the bean is kept as built.
                if (data[5] != (byte) 0xF0){
                    scaleMeasureBean = scaleMeasureBean.generate();
                    if (scaleMeasureBean == null) {
                        return;
                    }
                    scaleMeasureBean.getData().setBodyfat(bodyfat);
                }

                pendingRecords.add(scaleMeasureBean);

                Logger.info("VADecoderImpl", "storeList:" + pendingRecords.size());
                if (totalCNT == curCNT && pendingRecords.size() > 0) {
                    List<ScaleMeasuredBean> copiedStoreList = new ArrayList<>(pendingRecords);
                    pendingRecords.clear();
                    this.callback.onResultsReady(copiedStoreList);
                }
                break;
            case (byte) 0xA1:
                if (!hasLength(data, 5)) {
                    return;
                }
                // For all three reply kinds byte 3 holds the user index and byte 4 the result.
                int resultIndex = data[3] & 0xFF;
                if (data[2] == 0x01) {//数据类型: 1-注册, 2-用户访问, 其他-删除
                    RegisterUserResult registerUserResult = new RegisterUserResult();
                    boolean ret = data[4] == 0x01;
                    registerUserResult.setSuccess(ret);
                    if (ret) {
                        registerUserResult.setIndex(resultIndex);
                        registerUserResult.setUserId( userInfo.getUserId());
                        // The assigned index is stored on userInfo before syncUserInfo runs, so
                        // the profile sync reads the new index.
                        userInfo.setUserIndex(resultIndex);
                        userInfo.setRegistered(true);
                        syncUserInfo();
                        Logger.debug("VADecoderImpl", "注册用户成功,userIndex=" + resultIndex);
                    } else {
                        registerUserResult.setUserId( userInfo.getUserId());
                        Logger.debug("VADecoderImpl", "注册用户失败，超过秤端最大用户");
                    }
                    callback.onRegisterUserResult(registerUserResult);

                } else if (data[2] == 0x02) { // 用户访问结果
                    int errorNum = data[4] & 0xFF;
                    UserAccessResult userAccessResult = new UserAccessResult();
                    userAccessResult.setUserIndex(resultIndex);
                    userAccessResult.setResult(errorNum);
                    callback.onUserAccessResult(userAccessResult);
                    Logger.debug("VADecoderImpl", "用户(" + resultIndex + ")访问结果：" + errorNum + "，1-访问成功 0-访问失败");

                    // After a successful access, stored data is requested with a 16-bit mask that
                    // always has bit 0 set and adds bit resultIndex unless the index is 254; index
                    // 2 gives 1 | 4 = 5 and index 254 gives 1.
                    if (errorNum == 0x01) {
                        int userMask = 1;
                        if (resultIndex != 254) {
                            userMask |= (1 << resultIndex);
                        }
                        byte[] maskBytes = ByteUtils.toBytes(userMask, 2);
                        byte[] frame = CommandBuilder.buildFrame(0x22, userIndex, maskBytes[0], maskBytes[1]);
                        callback.sendData(notificationUid, frame);
                        Logger.debug("VADecoderImpl", "发送读取用户存储数据指令：" + ByteUtils.toHexString(frame));
                    }
                } else {
                    // Any other kind is treated as a delete result, reported against the current
                    // userId and followed by a profile sync.
                    boolean deleted = data[4] == 0x01;
                    DeleteUserResult deleteUserResult = new DeleteUserResult();
                    deleteUserResult.setSuccess(deleted);
                    callback.onDeleteUserResult(userInfo.getUserId(), deleteUserResult);
                    Logger.debug("VADecoderImpl", "删除用户结果： " + deleted);
                    Logger.debug("VADecoderImpl", "开始同步用户信息");
                    syncUserInfo();
                }
                break;

        }
    }

    @Override
    public void onPeripheralEvent(UUID notificationUid, double peripheralType, int eventCode, double eventValue, int statusFlag) {

    }

    @Override
    public boolean identifyWeight(Double weight) {
        // Only sends when the capability frame enabled identification, the weight is positive and
        // the user index is 1 to 7; otherwise nothing is sent and false is returned.
        if (!isIdentifyEnabled){
            return false;
        }
        if (weight > 0 && userInfo != null && userInfo.getUserIndex() > 0 && userInfo.getUserIndex() < 8){
            // The weight goes out in hundredths, high byte first: 62.5 becomes 6250, sent as 0x18
            // then 0x6A, and the cast drops any finer fraction.
            int weightHundredths = (int) (weight * 100);
            byte[] bytes = CommandBuilder.buildFrame(0xA2, userInfo.getUserIndex(), (weightHundredths >> 8) & 0xFF, weightHundredths & 0xFF);
            Logger.debug("VADecoderImpl", "identifyWeight: " + ByteUtils.toHexString(bytes));
            this.callback.sendData(null,bytes);
            return true;
        }
        return false;
    }

    @Override
    public void onDataNotify(UUID uuid, byte[] bytes) {
        // Null payloads stop here; send also tolerates null through hasLength.
        if (bytes == null) {
            return;
        }
        send(uuid,bytes);
    }


    /**
     * Reads a finished weight frame: weight at 5-6, impedances at 7-8 and 9-10, body fat in tenths
     * at 11-12 and, with hasHeartRate, heart rate at 13; the callers have checked the length and
     * the time stamp is the moment of parsing.
     */
    public final ScaleMeasuredBean parseWeightData(byte[] data){
        int weight = ByteUtils.bytesToInt(data[5], data[6]);
        double realWeight = multiplyWeight(weight,weightPrecision);
        int imp20kl = ByteUtils.bytesToInt(data[7], data[8]);
        int imp20kr = ByteUtils.bytesToInt(data[9], data[10]);
        if (imp20kl >= 60000) {
            imp20kl = 0;
        }
        if (imp20kr >= 60000) {
            imp20kr = 0;
        }
        // Impedance counts as fully measured only when the final weight equals the last real-time
        // weight and at least 4500 ms passed since that sample; a sample at t and this call at
        // t+5000 with equal weights gives true.
        boolean isImpedanceMeasured = (lastWeight == realWeight && (System.currentTimeMillis() - lastMeasureTime) >= 4500);
        Logger.debug("VADecoderImpl", "本次测量时是否有完整的阻抗测量：" + isImpedanceMeasured);
        int fat = ByteUtils.bytesToInt(data[11], data[12]);
        double bodyfat = fat * 0.1;
        int heartRate = 0;
        if (hasHeartRate){
            heartRate = data[13] & 0xFF;
        }
        BleScaleData scaleData = buildScaleData(realWeight, Calendar.getInstance().getTime(), imp20kl, imp20kr, isImpedanceMeasured);
        scaleData.setMethod(deviceInfo.getMeasureMethod());
        scaleData.setHeartRate(heartRate);
        scaleData.setBodyfat(bodyfat);
        return buildMeasureResult(scaleData, userInfo.clone());
    }


    /**
     * Reads two-byte fields at 3-4, 5-6, 7-8, 11-12 and 13-14 and single bytes at 9 and 10; the
     * caller has checked a length of at least 15.
     */
    public final void fillBodyComposition(byte[] data, ScaleMeasuredBean scaleMeasureBean) {
        BleScaleData scaleData = scaleMeasureBean.getData();
        int bmi = ByteUtils.bytesToInt(data[3], data[4]);
        scaleData.setBmi(bmi * 0.1);
        int water = ByteUtils.bytesToInt(data[5], data[6]);
        scaleData.setWater(water * 0.1);
        int muscle = ByteUtils.bytesToInt(data[7], data[8]);
        // With unitMode 1 the muscle value is taken as tenths of a percent of the weight already
        // on the bean, so 400 at 70 kg gives 400 * 0.1 * 70 / 100 = 28.0; otherwise it is
        // hundredths, so 2800 gives 28.0, and the weight must be set before this runs.
        if (unitMode == 1) {
            scaleData.setMuscleMass(muscle * 0.1 * scaleData.getWeight() / 100);
        } else {
            scaleData.setMuscleMass(muscle * 0.01);
        }
        int visfat = data[9] & 0xFF;
        scaleData.setVisfat(visfat * 0.1);
        int bodyAge = data[10] & 0xFF;
        scaleData.setBodyAge(bodyAge);
        int basalMetabolism = ByteUtils.bytesToInt(data[11], data[12]);
        scaleData.setBmr(basalMetabolism);
        int protein = ByteUtils.bytesToInt(data[13], data[14]);
        scaleData.setProtein(protein * 0.1);
    }

    /**
     * Reads a stored header with the same layout as the single 0x23 frame: user index at 5,
     * seconds at 6-9, weight at 10-11, impedances at 12-15 and body fat at 16-17, but applies no
     * time-window check and no generate() step.
     */
    public final ScaleMeasuredBean parseStoredRecord(byte[] data){
        int storeUserIndex = data[5] & 0xFF;
        int weight = ByteUtils.bytesToInt(data[10], data[11]);
        double realWeight = multiplyWeight(weight,weightPrecision);
        int imp20kl = ByteUtils.bytesToInt(data[12], data[13]);
        int imp20kr = ByteUtils.bytesToInt(data[14], data[15]);
        if (imp20kl >= 60000) {
            imp20kl = 0;
        }
        if (imp20kr >= 60000) {
            imp20kr = 0;
        }
        double bodyfat = 0.1 * ByteUtils.bytesToInt(data[16], data[17]);
        // 存储的测量时间
        long time = 0;
        for (int i = 0; i < 4; i++) {
            time |= (data[6 + i] & 0xFFL) << (i * 8);
        }
        // The seconds counter is converted with the same offset used in the 0x23 handler.
        BleScaleData scaleData = buildScaleData(realWeight, new Date((time + 946656000L) * 1000L), imp20kl, imp20kr, false);
        scaleData.setMethod(deviceInfo.getMeasureMethod());
        scaleData.setBodyfat(bodyfat);
        ScaleMeasuredBean scaleMeasureBean = buildMeasureResult(scaleData, userInfo.clone());
        scaleMeasureBean.setScaleProtocolType(2);
        scaleMeasureBean.getUser().setUserIndex(storeUserIndex);
        return scaleMeasureBean;
    }

    /**
     * Bone and lean mass follow the same unitMode rule as muscle mass, so the weight must already
     * be set on the bean.
     */
    public final void fillBoneData(byte[] data, ScaleMeasuredBean scaleMeasureBean) {
        BleScaleData scaleData = scaleMeasureBean.getData();
        // 心脏指数
        if (hasHeartRate) {
            // The heart index is byte 3, read only when the capability frame enabled heart rate.
            scaleData.setHeartIndex(data[3] & 0xFF);
        }
        int bone = ByteUtils.bytesToInt(data[4], data[5]);
        if (unitMode == 1) {
            scaleData.setBone(bone * 0.1 * scaleData.getWeight() / 100);
        } else {
            scaleData.setBone(bone * 0.01);
        }
        int lbm = ByteUtils.bytesToInt(data[6], data[7]);
        if (unitMode == 1) {
            scaleData.setLbm(lbm * 0.1 * scaleData.getWeight() / 100);
        } else {
            scaleData.setLbm(lbm * 0.01);
        }
        int subfat = ByteUtils.bytesToInt(data[8], data[9]);
        scaleData.setSubfat(subfat * 0.1);
        int muscle = ByteUtils.bytesToInt(data[10], data[11]);
        scaleData.setMuscle(muscle * 0.1);
        int score = ByteUtils.bytesToInt(data[12], data[13]);
        scaleData.setScore(score * 0.1);
        int bodyShape = data[14] & 0xFF;
        scaleData.setBodyShape(bodyShape);
    }

    /**
     * Null counts as too short, so callers need no separate null check before indexing.
     */
    private static boolean hasLength(byte[] data, int minLength) {
        return data != null && data.length >= minLength;
    }

}
