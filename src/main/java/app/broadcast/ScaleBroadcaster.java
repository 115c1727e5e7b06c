/*
 * Turns scale events into in-process broadcasts through LocalBroadcastManager, so only receivers
 * registered in this app's process get them. Each send method builds one Intent with a fixed
 * action, attaches its payload extras and sends it at once. Every broadcast except the
 * automation-end notice also carries the device address. The address is shared state set by the
 * constructor or by setDeviceAddress, so each later broadcast carries whichever address was set
 * last.
 */
package app.broadcast;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import common.log.Logger;
import app.scale.bean.ScaleMeasuredBean;

import java.util.ArrayList;
import java.util.List;

public class ScaleBroadcaster {

    /**
     * Read at send time rather than fixed per Intent, so a change affects only broadcasts sent
     * afterwards.
     */
    public String deviceAddress;
    public Context mContext;

    public ScaleBroadcaster(String deviceAddress, Context context) {
        this.deviceAddress = deviceAddress;
        mContext = context;
    }

    /**
     * Sends nothing in two cases: a raw weight of exactly zero, or a null result from generate().
     * Otherwise the generated bean, not the one passed in, is the payload. For example, a reading
     * of 0 stops at the first check, before generate() is ever called.
     */
    public void sendRealTimeData(ScaleMeasuredBean data) {
        if (data.getData().getWeight() == 0) {
            Logger.debug("过滤掉为0的那些体重数据");
            return;
        }
        ScaleMeasuredBean bean = data.generate();
        if (null != bean) {
            Logger.info("生成的Bean为 " + bean.toString());
        }else{
            Logger.info("生成的Bean为空");
            return;
        }

        Intent intent = new Intent("com.qingniu.scale.constant.BROADCAST_GET_REAL_TIME_DATA");
        intent.putExtra("com.qingniu.ble.EXTRA_DEVICE_ADDRESS", deviceAddress);
        intent.putExtra("com.qingniu.scale.constant.EXTRA_MEASURED_DATA", bean);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Carries only the reason code; unlike the other broadcasts it has no device address extra.
     */
    public void sendAutomationEnd(int reason) {
        Intent intent = new Intent("com.qingniu.scale.constant.broadcast_action_end_automation");
        intent.putExtra("com.qingniu.scale.constant.extra_end_automation", reason);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * A null or empty list sends nothing. The list is cast to ArrayList for
     * putParcelableArrayListExtra, so passing any other List implementation throws
     * ClassCastException at that cast.
     */
    public void sendStoreData(List<ScaleMeasuredBean> list) {
        if (null == list || list.isEmpty()) {
            return;
        }
        Logger.debugWithTag("MeasurePresenter", "BROADCAST_GET_STORE_DATA--onGetStoreData:" + list.size());
        Intent intent = new Intent("com.qingniu.scale.constant.BROADCAST_GET_STORE_DATA");
        intent.putExtra("com.qingniu.ble.EXTRA_DEVICE_ADDRESS", deviceAddress);
        intent.putParcelableArrayListExtra("com.qingniu.scale.constant.EXTRA_STORE_DATAS", (ArrayList) list);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /***
     *
     * @param newState new connection state
     */
    public void sendMeasureState(int newState) {
        // Uses the connection-state action and extra keys, so receivers get the raw newState value
        // as a connection-state broadcast.
        Logger.debugWithTag("MeasurePresenter", "onMeasureStateChange--newState:" + newState);
        ///通知状态变化
        Intent intent = new Intent("com.qingniu.ble.BROADCAST_CONNECTION_STATE");
        intent.putExtra("com.qingniu.ble.EXTRA_CONNECTION_STATE", newState);
        intent.putExtra("com.qingniu.ble.EXTRA_DEVICE_ADDRESS", deviceAddress);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }


    public void sendError(String message, int errorCode) {
        Intent intent = new Intent("com.qingniu.ble.BROADCAST_ERROR");
        intent.putExtra("com.qingniu.ble.EXTRA_DEVICE_ADDRESS", deviceAddress);
        intent.putExtra("com.qingniu.ble.EXTRA_ERROR_MESSAGE", message);
        intent.putExtra("com.qingniu.ble.EXTRA_ERROR_CODE", errorCode);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Changes only the address used by later sends; broadcasts already sent keep the old one.
     */
    public void setDeviceAddress(String address) {
        deviceAddress = address;
    }

    /**
     * Puts a fixed connection-state value of 1 under the same extra key that sendMeasureState
     * fills with a variable state, next to both weights.
     */
    public void sendRealTimeWeight(double weight, double weightLeft) {
        Intent intent = new Intent("com.qingniu.scale.constant.BROADCAST_GET_REAL_TIME_WEIGHT");
        intent.putExtra("com.qingniu.ble.EXTRA_CONNECTION_STATE", 1);
        intent.putExtra("com.qingniu.ble.EXTRA_DEVICE_ADDRESS", deviceAddress);
        intent.putExtra("com.qingniu.scale.constant.EXTRA_WEIGHT", weight);
        intent.putExtra("com.qingniu.scale.constant.EXTRA_WEIGHT_LEFT", weightLeft);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    public void sendSn(String sn) {
        Intent intent = new Intent("com.qingniu.scale.constant.BROADCAST_GET_SN");
        intent.putExtra("com.qingniu.ble.EXTRA_DEVICE_ADDRESS", deviceAddress);
        intent.putExtra("com.qingniu.scale.constant.EXTRA_GET_SN", sn);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }
}
