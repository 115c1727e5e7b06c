/*
 * Links a body-scale GATT client to a protocol decoder: notifications from the client go to a
 * decoder chosen by the scale's type, and the decoder's callbacks return here to reach a
 * ScaleBroadcaster or local broadcasts. Commands from the decoder go back out through three
 * different client write methods. One shared instance lives in a static field; getInstance creates
 * it and onDestroy clears it. Firmware upgrade runs in order: onInitDone loads the firmware and
 * creates the updater, onOtaInfo streams the packets, and each onWeightDone advances a counter and
 * broadcasts the progress. scaleModel and settings must be set before initDataProcessor or
 * onInitDone runs.
 */
package app.gatt;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.qingniu.scale.model.BleScaleData;

import ble.core.gatt.base.BaseGattManager;
import app.sdk.ble.base.manager.BaseServiceManager;
import common.log.Logger;
import app.sdk.scale.algorithm.AlgorithmFactory;
import app.sdk.scale.algorithm.DefaultAlgorithm;
import app.sdk.scale.algorithm.ScaleAlgorithm;
import app.scale.bean.ScaleDevice;
import app.scale.bean.ScaleMeasuredBean;
import app.scale.bean.UserInfo;
import app.sdk.scale.ota.FirmwareUpdater;
import qn.scale.decode.DecoderCallback;
import qn.scale.decode.ImpedanceListener;
import qn.scale.decode.ImpedanceScaleDecoder;
import qn.scale.decode.WifiDecoder;
import scale.ble.device.decoder.impl.ScaleDecoder;
import app.sdk.scale.registry.ProcessorRegistry;
import app.broadcast.ScaleBroadcaster;

import java.util.List;
import java.util.UUID;

public class ScaleBleServiceManager extends BaseServiceManager
        implements ScaleGattClient.ScaleListener, DecoderCallback {

    /**
     * Shared manager; null until getInstance runs and reset at the end of onDestroy, so a later
     * getInstance builds a fresh one.
     */
    public static ScaleBleServiceManager instance;
    public ScaleGattClient commandHandler;
    public ImpedanceListener dataProcessor;
    public UserInfo settings;
    public ScaleDevice scaleModel;
    /**
     * Set only by onConnectedReady and returned by isTimeSyncRequested; onDestroy leaves it, but
     * the next instance starts false.
     */
    public boolean measureDone;
    /**
     * Set to true only in onInitDone, in the same step that creates otaUpdater, so otaUpdater is
     * non-null whenever this is true.
     */
    public boolean otaSupported;
    public byte[] firmwareData;
    public FirmwareUpdater otaUpdater;
    public ScaleBroadcaster callback;
    /**
     * Counts onWeightDone calls during an upgrade and is the numerator of the progress percentage.
     */
    public int sentPacketCount = 0;

    public ScaleBleServiceManager(Context context) {
        super(context);
    }

    /**
     * The first caller's context is kept; contexts passed later are ignored until onDestroy clears
     * the instance.
     */
    public static ScaleBleServiceManager getInstance(Context context) {
        if (instance == null) {
            instance = new ScaleBleServiceManager(context);
        }
        return instance;
    }

    @Override
    public void onResultsReady(List<ScaleMeasuredBean> scaleData) {
        // The stored-results list is passed on only when a broadcaster is attached; otherwise it
        // is dropped.
        if (callback != null) {//数据存储
            callback.sendStoreData(scaleData);
        }
    }

    @Override
    public BaseGattManager getCommandHandler() {
        // Created lazily so the base class and the callers share one client for the life of this
        // instance.
        if (commandHandler == null) {
            commandHandler = new ScaleGattClient(context);
        }
        return commandHandler;
    }

    @Override
    public void onDestroy() {
        dataProcessor = null;
        // Only type 130 registers its processor globally in initDataProcessor, so only that type
        // has to clear the registry here.
        if (scaleModel != null && scaleModel.getType() == 130) {
            ProcessorRegistry.getInstance().setProcessor(null);
        }
        // disconnect is attempted only while connected, but the flag is cleared afterwards in
        // every case.
        if (commandHandler != null && connected) {
            commandHandler.disconnect();
        }
        connected = false;
        if (callback != null) {
            // State 0 reaches the listener before callback is nulled below; in the other order it
            // would never be delivered.
            callback.sendMeasureState(0);
        }
        if (otaUpdater != null) {
            otaUpdater.release();
            otaUpdater = null;
        }
        deviceAddress = null;
        callback = null;
        Logger.info("秤连接服务onDestroy");
        super.onDestroy();
        instance = null;
    }

    /**
     * 释放秤服务
     */
    public void release() {
        onDestroy();
    }


    @Override
    public void startMeasurement() {
        Intent intent = new Intent("com.qingniu.scale.constant.BROADCAST_WRITE_SCALE_MODEL_SUCCESS");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public boolean isTimeSyncRequested() {
        return measureDone;
    }

    @Override
    public void requestData(UUID serviceUuid) {
        if (commandHandler != null) {
            // serviceUuid is ignored; the read is started on the client and its boolean result is
            // only logged.
            boolean readStarted = commandHandler.readRealtime();
            Logger.debug("ScaleBleServiceManager", "readBattery:" + readStarted);
        } else {
            Logger.debug("ScaleBleServiceManager", "readBattery:false");
        }
    }

    @Override
    public void showWeight(double weight) {
        Intent intent = new Intent("com.qingniu.scale.constant.BROADCAST_GET_STABLE_WEIGHT");
        intent.putExtra("com.qingniu.ble.EXTRA_DEVICE_ADDRESS", deviceAddress);
        intent.putExtra("com.qingniu.scale.constant.STABLE_WEIGHT", weight);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public void showBattery(int battery) {
        Intent intent = new Intent("com.qingniu.scale.constant.BROADCAST_GET_BATTERY_DATA");
        intent.putExtra("com.qingniu.scale.constant.EXTRA_BATTERY_DATA", battery);
        intent.putExtra("com.qingniu.ble.EXTRA_DEVICE_ADDRESS", deviceAddress);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public void showSn(String sn) {
        if (callback != null) {
            callback.sendSn(sn);
        }
    }

    @Override
    public void writeScaleModel(String mac, String internalModel) {
        Intent intent = new Intent("com.qingniu.scale.constant.BROADCAST_WRITE_SCALE_MODEL");
        intent.putExtra("com.qingniu.scale.constant.EXTRA_WRITE_SCALE_MODEL_MAC", mac);
        intent.putExtra("com.qingniu.scale.constant.EXTRA_WRITE_SCALE_MODEL_INTERNALMODEL", internalModel);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public void setHeartRateSupport(boolean heartRate) {
        Intent intent = new Intent("com.qingniu.scale.constant.BROADCAST_GET_IS_SUPPORT_DATA");
        intent.putExtra("com.qingniu.scale.constant.IS_SUPPORT_HEART_DATA", heartRate);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public void setBatteryLevel(int battery) {
        if (callback != null) {
            callback.sendAutomationEnd(battery);
        }
    }

    @Override
    public void onOtaInfo(int scaleVersion, int bleVersion) {
        Intent intent = new Intent("com.qingniu.scale.constant.BROADCAST_GET_SCALE_OTA_INFO");
        intent.putExtra("com.qingniu.ble.EXTRA_DEVICE_ADDRESS", deviceAddress);
        intent.putExtra("com.qingniu.scale.constant.EXTRA_OTA_SCALE_VERSION", scaleVersion);
        intent.putExtra("com.qingniu.scale.constant.EXTRA_OTA_BLE_VERSION", bleVersion);
        intent.putExtra("com.qingniu.scale.constant.EXTRA_IS_SUPPORT_OTA", otaSupported);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        // Local copy so the loop below works on one array even if the field is replaced.
        final byte[] firmwareData = this.firmwareData;
        if (firmwareData != null) {
            // otaSupported is set only in onInitDone, together with otaUpdater, so otaUpdater
            // is non-null when this is true.
            boolean isFirmwareOk = otaSupported && firmwareData.length > 0;
            //1、验证升级文件
            if (isFirmwareOk) {
                //方法： 2、 根据具体的蓝牙协议接口发送升级指令
                otaUpdater.setFirmware(firmwareData);

                // 开始升级
                commandHandler.writeAck(new byte[]{0x01, (byte) 0xFF});

                // 循环发送升级数据数据
                while (otaUpdater.hasNextPacket()) {
                    // Each packet is written before the block-end check, so the check frame always
                    // follows the packet that closes its block.
                    final byte[] packet = otaUpdater.nextPacket();
                    commandHandler.writeAck(packet);
                    if (otaUpdater.isBlockEnd()) {
                        //校验当前组
                        final int checksum = otaUpdater.getChecksum();
                        // Check frame layout: two header bytes, checksum low then high, its
                        // bitwise complement low then high, and two bytes for appendCrc. Example:
                        // checksum 0x1234 gives bytes 0x34 0x12 0xCB 0xED.
                        final byte[] checkGroup = new byte[8];
                        checkGroup[0] = 0x02;
                        checkGroup[1] = (byte) 0xFF;
                        checkGroup[2] = (byte) (checksum & 0xFF);
                        checkGroup[3] = (byte) (checksum >> 8 & 0xFF);
                        final int complement = ~checksum;
                        checkGroup[4] = (byte) (complement & 0xFF);
                        checkGroup[5] = (byte) (complement >> 8 & 0xFF);
                        // The CRC is computed over the last packet of the block only, not over the
                        // whole block.
                        otaUpdater.appendCrc(checkGroup, otaUpdater.computeCrc(packet));
                        //发送校验
                        commandHandler.writeAck(checkGroup);
                    }
                }

            }
        }
    }

    @Override
    public void onConnectedReady() {
        measureDone = true;
    }

    @Override
    public void onInitDone() {
        // Reads scaleModel, so a scale model must be set before the client reports init done.
        otaSupported = true;
        firmwareData = scaleModel.getFirmwareData();
        otaUpdater = new FirmwareUpdater();
    }

    @Override
    public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
        // Notifications that arrive before initDataProcessor or after onDestroy are dropped.
        if (dataProcessor == null) {
            return;
        }
        //转发数据到Weight分析协议类
        Logger.info("收到 " + Logger.toHex(characteristic.getValue()));
        dataProcessor.onCharacteristicRead(characteristic.getUuid(), characteristic.getValue());
    }

    @Override
    public void sendCommand(UUID serviceUuid, byte[] data) {
        Logger.info("发送 " + Logger.toHex(data));
        // serviceUuid is unused; sendCommand writes with writeCmd, sendPacket with writeControl
        // and sendAck with writeSetting.
        commandHandler.writeCmd(data);
    }

    @Override
    public void sendPacket(UUID serviceUuid, byte[] data) {
        Logger.info("发送 " + Logger.toHex(data));
        commandHandler.writeControl(data);
    }

    @Override
    public void initDataProcessor() {
        super.initDataProcessor();
        // Types 130 and 1 get their own decoders and every other type gets ScaleDecoder; only the
        // type 130 decoder is also placed in the global registry.
        if (scaleModel.getType() == 130) {
            dataProcessor = new WifiDecoder(scaleModel, settings, this);
            ProcessorRegistry.getInstance().setProcessor(dataProcessor);
        } else if (scaleModel.getType() == 1) {
            dataProcessor = new ImpedanceScaleDecoder(scaleModel, settings, this);
        } else {
            dataProcessor = new ScaleDecoder(scaleModel, settings, this);
        }
    }

    @Override
    public void onMeasureStateChange(int newState) {
        Logger.debug("ScaleBleServiceManager", "onMeasureStateChange--newState:" + newState);
        // State changes are dropped while disconnected, which also silences reports during
        // teardown.
        if (!connected) {
            return;
        }
        if (callback != null) {//测量状态
            callback.sendMeasureState(newState);
        }
    }

    @Override
    public void finishMeasure() {
        if (commandHandler != null) {
            commandHandler.readExtra();
        }
    }

    @Override
    public void sendAck(UUID serviceUuid, byte[] data) {
        Logger.info("发送型号命令: " + Logger.toHex(data));
        commandHandler.writeSetting(data);
    }

    @Override
    public void onWeightUpdate(double weight, double impedance) {
        if (callback != null) {
            callback.sendRealTimeWeight(weight, impedance);
        }
    }

    @Override
    public void onMeasureComplete(ScaleMeasuredBean measuredData) {
        if (callback != null) {//实时测量结果
            callback.sendRealTimeData(measuredData);
        }
    }

    @Override
    public void notifyResult(UUID serviceUuid, ScaleMeasuredBean scaleData) {
        // The derived bean from generate() is used; when the factory has no algorithm,
        // DefaultAlgorithm supplies height and age, which go back to the decoder with body fat and
        // BMI.
        ScaleMeasuredBean realData = scaleData.generate();
        if (dataProcessor != null) {
            ScaleAlgorithm algorithm = AlgorithmFactory.getInstance().getAlgorithm();
            if (algorithm == null) {
                algorithm = new DefaultAlgorithm();
            }
            if (realData != null) {
                BleScaleData data = realData.getData();
                dataProcessor.sendMeasureParams(serviceUuid, data.getBodyfat(), algorithm.getHeight(data),
                        data.getBmi(), algorithm.getAge(data));
            }
        }
    }

    @Override
    public void onWeightDone() {
        if (otaUpdater != null) {
            int sendAllNum = otaUpdater.getPacketCount();
            // The positive-count check keeps the division below from dividing by zero. The counter
            // is raised before the percentage is computed: with 50 packets, the tenth call gives
            // floor(10/50*100)=20, and with 3 packets the first call gives floor(33.3)=33.
            if (sendAllNum > 0) {
                Logger.info("ScaleBleServiceManager",
                        "已发送数量="+sentPacketCount+"，总数量="+otaUpdater.getPacketCount());
                sentPacketCount++;
                Intent intent = new Intent("com.qingniu.scale.constant.BROADCAST_GET_OTA_PROGRESS");
                intent.putExtra("com.qingniu.ble.EXTRA_DEVICE_ADDRESS", deviceAddress);
                int progress =  (int) Math.floor(((double)sentPacketCount / otaUpdater.getPacketCount() * 100));
                intent.putExtra("com.qingniu.scale.constant.EXTRA_OTA_PROGRESS", progress);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        }
    }
}
