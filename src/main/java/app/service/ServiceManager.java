/*
 * Drives one height scale at a time. connect stores the device and user, creates a broadcaster for
 * its MAC and starts the base class's connection, which uses getCommandHandler for the GATT side
 * and initDataProcessor for the decoder. Notified frames flow from onValue into the decoder. The
 * decoder calls the HeightSensor methods back, and these become broadcasts; its commands go out
 * through sendCommand. release tears everything down and drops the shared instance.
 */
package app.service;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.broadcast.ScaleBroadcaster;
import app.device.gatt.GattUuids;
import app.device.height.HeightScaleDecoderImpl;
import app.device.height.HeightSensor;
import app.scale.bean.ScaleDevice;
import app.scale.bean.ScaleMeasuredBean;
import app.scale.bean.UserInfo;
import app.scale.va.GattWriter;
import app.sdk.ble.base.manager.BaseServiceManager;
import ble.core.gatt.base.BaseGattManager;
import common.log.Logger;

import java.util.List;
import java.util.UUID;

/**
 * The height scale's connection manager (type 160). It connects to the scale's service
 * ({@link GattUuids}: frames notified on notifyUuid, commands written to writeUuid, one at a time
 * through a GattWriter), hands every
 * frame to HeightScaleDecoderImpl and broadcasts what the decoder reports: real-time weight, the
 * measurement, stored records, measure states and a failed height measurement.
 */
public class ServiceManager extends BaseServiceManager implements HeightSensor, GattWriter.DataListener {

    public static final String TAG = "HeightServiceManager";

    /**
     * Created by the first getInstance call; while it exists, the context passed to later calls is
     * ignored.
     */
    public static ServiceManager instance;
    public GattWriter gattClient;
    public HeightScaleDecoderImpl decoder;
    public ScaleDevice device;
    public UserInfo user;
    public ScaleBroadcaster broadcaster;

    public ServiceManager(Context context) {
        super(context);
    }

    public static ServiceManager getInstance(Context context) {
        if (instance == null) {
            instance = new ServiceManager(context);
        }
        return instance;
    }

    /**
     * Releases the running manager, if any.
     */
    public static void stopService(Context context) {
        if (instance != null) {
            instance.release();
        }
    }

    /**
     * device and user are set first because initDataProcessor builds the decoder from them; called
     * before connect, it would receive nulls.
     */
    public void connect(ScaleDevice device, UserInfo user) {
        this.device = device;
        this.user = user;
        // A new broadcaster for each connection, tagged with this MAC; until one exists, every
        // report below is dropped.
        broadcaster = new ScaleBroadcaster(device.getMac(), context);
        connectDevice(device.getMac());
    }

    @Override
    public BaseGattManager getCommandHandler() {
        // Built once and reused by later connections of this manager.
        if (gattClient == null) {
            gattClient = new GattWriter(context, GattUuids.serviceUuid, GattUuids.notifyUuid, GattUuids.writeUuid);
        }
        return gattClient;
    }

    @Override
    public void initDataProcessor() {
        decoder = new HeightScaleDecoderImpl(device, user, this);
    }

    /**
     * Disconnects, reports measure state 0 and clears the instance, so the next getInstance builds
     * a fresh manager.
     */
    public void release() {
        if (gattClient != null) {
            gattClient.disconnect();
        }
        // The state-0 broadcast must go out before broadcaster is cleared below.
        if (broadcaster != null) {
            broadcaster.sendMeasureState(0);
        }
        // With decoder cleared, frames that still arrive are dropped in onValue.
        decoder = null;
        broadcaster = null;
        // Clearing the static lets the next getInstance build a fresh manager; gattClient stays on
        // this old object.
        instance = null;
    }

    @Override
    public void onValue(BluetoothGattCharacteristic characteristic) {
        // Frames that come before initDataProcessor or after release are ignored.
        if (decoder != null) {
            Logger.debug(TAG, "收到 " + Logger.toHex(characteristic.getValue()));
            decoder.onNotify(characteristic.getUuid(), characteristic.getValue());
        }
    }

    @Override
    public void onResultsReady(List<ScaleMeasuredBean> result) {
        if (broadcaster != null) {
            broadcaster.sendStoreData(result);
        }
    }

    @Override
    public void onMeasureStateChange(int state) {
        if (broadcaster != null) {
            broadcaster.sendMeasureState(state);
        }
    }

    @Override
    public void onWeightUpdate(double weight, double weightLeft) {
        if (broadcaster != null) {
            broadcaster.sendRealTimeWeight(weight, weightLeft);
        }
    }

    @Override
    public void onMeasureComplete(ScaleMeasuredBean bean) {
        if (broadcaster != null) {
            broadcaster.sendRealTimeData(bean);
        }
    }

    @Override
    public void onHeightMeasureFailed() {
        Intent intent = new Intent("com.qingniu.heightscale.ACTION_MEASURE_HEIGHT_FAIL");
        // deviceAddress comes from the base class and tells receivers which scale failed.
        intent.putExtra("com.qingniu.ble.EXTRA_DEVICE_ADDRESS", deviceAddress);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public void onFinalWeight(double weight) {
        Logger.debug(TAG, "最终体重：" + weight);
    }

    @Override
    public void onRealtimeHeight(double height) {
        Logger.debug(TAG, "实时身高：" + height);
    }

    @Override
    public void sendCommand(UUID serviceId, byte[] data) {
        if (gattClient != null) {
            gattClient.writeData(data);
        }
    }

    /**
     * Reads back the characteristic the scale notifies on; the value reaches the decoder like a
     * notification.
     */
    @Override
    public void sendReadCommand(UUID serviceId) {
        if (gattClient != null) {
            gattClient.readCharacteristic(gattClient.notifyCharacteristic);
        }
    }

    /**
     * Unit changes are only logged here; nothing is sent to the scale.
     */
    @Override
    public void setUnit(int unitId) {
        Logger.debug(TAG, "unit:" + unitId);
    }

    /**
     * Only logged; this scale gets no command for it.
     */
    @Override
    public void setEnabled(boolean enabled) {
        Logger.debug(TAG, "heart rate:" + enabled);
    }
}
