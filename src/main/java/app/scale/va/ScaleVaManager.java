/*
 * Connects to a VA scale, feeds its data through a decoder and reports the decoded events as local
 * broadcasts. connect stores the user and device, creates or readdresses the ScaleBroadcaster and
 * starts the connection, and getCommandHandler creates the GattWriter that does the link-level
 * work when first asked. Values the writer receives arrive in onValue and go to the decoder that
 * initDataProcessor builds, which gets this manager as its DecoderCallback. Those callbacks
 * forward to the broadcaster, and sendData hands outgoing bytes to the writer's queue. The started
 * flag gates the state broadcasts and the disconnect in release, and one shared instance is kept
 * until release clears it.
 */
package app.scale.va;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import ble.core.gatt.base.BaseGattManager;
import app.sdk.ble.base.manager.BaseServiceManager;
import common.log.Logger;
import app.scale.bean.ScaleDevice;
import app.scale.bean.ScaleMeasuredBean;
import app.scale.bean.UserInfo;
import app.device.vadecoder.DecoderCallback;
import app.device.vadecoder.ScaleDecoder;
import app.device.vadecoder.VaDecoderImpl;
import sdk.scale.device.wsp.model.result.DeleteUserResult;
import sdk.scale.device.wsp.model.result.RegisterUserResult;
import sdk.scale.device.wsp.model.result.UserAccessResult;

import java.util.List;
import java.util.UUID;

public class ScaleVaManager extends BaseServiceManager implements GattWriter.DataListener, DecoderCallback {

    /**
     * The shared instance; once it exists, getInstance ignores the Context it is given until
     * release sets this back to null.
     */
    public static ScaleVaManager instance;

    public GattWriter bleWriter;
    public ScaleDecoder decoder;
    /**
     * Set by connect; initDataProcessor hands bleScale and bleUser to the decoder as they are when
     * it runs.
     */
    public UserInfo bleUser;
    public ScaleDevice bleScale;
    public ScaleBroadcaster broadcaster;

    public ScaleVaManager(Context context) {
        super(context);
    }

    public static ScaleVaManager getInstance(Context context) {
        if (instance == null) {
            instance = new ScaleVaManager(context);
        }
        return instance;
    }

    /**
     * Created on first request; until then bleWriter stays null, which is what startMeasuring and
     * connect check.
     */
    @Override
    public BaseGattManager getCommandHandler() {
        if (bleWriter==null) {
            bleWriter = new GattWriter(context);
        }
        return bleWriter;
    }

    /**
     * Disconnects only if connect or startMeasuring started it, always reports measure state 0,
     * and clears instance so the next getInstance builds a fresh manager.
     */
    public void release() {
        super.onDestroy();
        if (null != bleWriter && started) {
            bleWriter.disconnect();
        }
        started = false;
        if (broadcaster != null) {
            broadcaster.sendMeasureState(0);
        }
        instance = null;
    }

    @Override
    public void initDataProcessor() {
        super.initDataProcessor();
        decoder = new VaDecoderImpl(bleScale, bleUser, this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Every value goes through bleWriter.writeData to the write characteristic found at discovery,
     * whatever uuid is passed.
     */
    @Override
    public void sendData(UUID uuid, byte[] value) {
        Logger.debug("发送 " + Logger.toHexString(value));
        bleWriter.writeData(value);
    }

    /**
     * Sets started before asking the decoder and returns identifyWeight's answer; with the writer
     * or the decoder missing it returns false and leaves started unchanged.
     */
    public boolean startMeasuring(Double stableWeight) {
        if (bleWriter != null && decoder != null) {
            started = true;
            return decoder.identifyWeight(stableWeight);
        } else {
            return false;
        }
    }

    /**
     * A null user or device ends the connection instead: with no writer the whole manager is
     * released, otherwise only the link is dropped and started keeps its value.
     */
    public void connect(Context context, ScaleDevice device, UserInfo user) {
        if (user == null || device == null) {
            if (bleWriter == null) {
                Logger.debug("ScaleBleVAManagerService", "mBleManager为空断开连接");
                release();
            } else {
                bleWriter.disconnect();
            }
            Logger.debug("ScaleBleVAManagerService", "bleUser=" + user + ",bleScale=" + device);
        } else {
            Logger.debug("ScaleBleVAManagerService", "VA秤连接的信息 bleUser=" + user);
            Logger.debug("ScaleBleVAManagerService", "VA秤连接的信息 bleScale=" + device);
            bleUser = user;
            bleScale = device;
            // The scale's MAC becomes the address that every broadcast carries; an existing
            // broadcaster is just given the new address.
            deviceAddress = bleScale.getMac();
            if (broadcaster == null) {
                broadcaster = new ScaleBroadcaster(deviceAddress, this.context);
            } else {
                broadcaster.setDeviceAddress(deviceAddress);
            }
            started = true;
            super.connectDevice(deviceAddress);
        }
    }

    /**
     * Same effect as release, including clearing the shared instance.
     */
    public void disconnect() {
        release();
        instance = null;
    }

    /**
     * Values from reads, write results and notifications reach the decoder along with the
     * characteristic's UUID; without a decoder they are logged and discarded.
     */
    @Override
    public void onValue(final BluetoothGattCharacteristic characteristic) {
        if (decoder == null) {
            Logger.debug("mDecoder为null 无法解析数据");
            return;
        }

        Logger.debug("收到 " + Logger.toHexString(characteristic.getValue()));
        decoder.onDataNotify(characteristic.getUuid(), characteristic.getValue());
    }

    @Override
    public void onUnitModeChanged(boolean success) {
        broadcaster.broadcastScaleConfig(success);
    }

    /**
     * A VA scale announces the start of interaction itself, once it is configured, so the link
     * being ready announces nothing.
     */
    @Override
    public void onDeviceReady() {
    }

    @Override
    public void onDeviceConfigured() {
        broadcaster.broadcastStartInteracting();
    }

    @Override
    public void onWeightUpdate(double weight, double weightLeft) {
        if (broadcaster != null) {
            broadcaster.sendRealTimeWeight(weight, weightLeft);
        }
    }

    /**
     * Stable weight is broadcast only when the connected user has it enabled.
     */
    @Override
    public void onWeightStable(double weight) {
        if (bleUser.isStableWeightEnabled() && broadcaster != null) {
            broadcaster.broadcastStableWeight(weight);
        }
    }

    /**
     * A positive weight with positive getResistance50 but body fat 0.0 is sent back through
     * startMeasuring, and the result is still broadcast. Example: weight 62.5, resistance50 480
     * and bodyfat 0.0 trigger startMeasuring(62.5).
     */
    @Override
    public void onMeasureComplete(ScaleMeasuredBean measured) {
        if (broadcaster != null) {
            if(measured.getData().getResistance50()>0 && measured.getData().getBodyfat() == 0.0 && measured.getData().getWeight() > 0.0){
                Logger.debug("有阻抗但测脂为0 反写体重 "+measured.getData().getWeight());
                startMeasuring(measured.getData().getWeight());
            }
            broadcaster.sendRealTimeData(measured);
        }
    }

    @Override
    public void onBodyMeasureResult(ScaleMeasuredBean realTimeData) {
        if (broadcaster != null) {
            broadcaster.broadcastRealTimeData(realTimeData);
        }
    }

    /**
     * Besides forwarding the access result, reports sync completion for the connected user, with
     * success meaning a result code of exactly 1.
     */
    @Override
    public void onUserAccessResult(UserAccessResult result) {
        broadcaster.broadcastUserVisit(result);
        broadcaster.broadcastSyncComplete(bleUser.getUserId(), result.getUserIndex(), result.getResult() == 1);
    }

    @Override
    public void onRegisterUserResult(RegisterUserResult register) {
        broadcaster.broadcastUserRegister(register);
    }

    @Override
    public void onDeleteUserResult(String userId, DeleteUserResult delete) {
        broadcaster.broadcastUserDelete(userId, delete);
    }

    /**
     * Lists of stored measurements go straight to the broadcaster when one exists.
     */
    @Override
    public void onResultsReady(List<ScaleMeasuredBean> list) {
        if (broadcaster != null)
            broadcaster.sendStoreData(list);
    }

    @Override
    public void onMeasureStateChange(int state) {
        Logger.info("ScaleBleVAManagerService", "onMeasureStateChange--newState:" + state);
        // State changes are not broadcast before connect or after release.
        if (!started) {
            return;
        }
        if (broadcaster != null)
            broadcaster.sendMeasureState(state);
    }

    /**
     * Forwards the decoder's identify outcome as the identify-weight broadcast.
     */
    @Override
    public void onIdentifyResult(boolean success) {
        broadcaster.broadcastIdentifyWeight(success);
    }
}
