/*
 * Turns scale events into local broadcasts, each tagged with the device address held by the base
 * broadcaster. Every method builds an Intent with a fixed action string, adds the address and one
 * or more extras, and sends it through LocalBroadcastManager, so only receivers registered in the
 * same process get it. sendRealTimeData is the one method with logic of its own. It drops zero
 * weights, regenerates the measurement and picks which body fat value to keep. It then broadcasts
 * under the same action and extras as broadcastRealTimeData.
 */
package app.scale.va;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.qingniu.scale.model.BleScaleData;

import common.log.Logger;
import app.scale.bean.ScaleMeasuredBean;
import sdk.scale.device.wsp.model.result.DeleteUserResult;
import sdk.scale.device.wsp.model.result.RegisterUserResult;
import sdk.scale.device.wsp.model.result.UserAccessResult;

public class ScaleBroadcaster extends app.broadcast.ScaleBroadcaster {

    public ScaleBroadcaster(String deviceAddress, Context context) {
        super(deviceAddress, context);
    }

    @Override
    public void sendRealTimeData(ScaleMeasuredBean scaleMeasuredData) {
        // A weight of exactly 0.0 is logged and dropped, so no real-time broadcast goes out for
        // it.
        if(scaleMeasuredData.getData().getWeight() == 0.0){
            Logger.info("过滤掉为0的那些体重数据");
            return;
        }
        // Takes a clone of the incoming data before generate replaces scaleMeasuredData, so the
        // body fat the device reported is still available for the choice below.
        BleScaleData realTimeData = scaleMeasuredData.getData().clone();
        // generate gives the recomputed measurement; if it returns null, nothing is broadcast.
        scaleMeasuredData = scaleMeasuredData.generate();
        if (scaleMeasuredData == null) {
            return;
        }
        // If the device reported no body fat but a positive getResistance50 (for example bodyfat
        // 0.0 and resistance50 480), the generated body fat is kept. Otherwise the device's own
        // value overwrites it, including 0.0 when there was no resistance.
        if(realTimeData.getBodyfat()==0.0 && realTimeData.getResistance50()>0){
            Logger.debug("直接使用计算得出的数据");
        }else{
            scaleMeasuredData.getData().setBodyfat(realTimeData.getBodyfat());
        }

        // Same action and extras as broadcastRealTimeData, so receivers handle filtered and
        // unfiltered measurements the same way.
        Intent intent = new Intent("com.qingniu.scale.constant.BROADCAST_GET_REAL_TIME_DATA");
        intent.putExtra("com.qingniu.ble.EXTRA_DEVICE_ADDRESS", deviceAddress);
        intent.putExtra("com.qingniu.scale.constant.EXTRA_MEASURED_DATA", scaleMeasuredData);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Receivers get the device address and the delete result object under the user-delete action.
     */
    public void broadcastUserDelete(String userId, DeleteUserResult deleteUser) {
        Intent intent = new Intent("com.qingniu.scale.constant.BROADCAST_VA_USER_DELETE_DATA");
        intent.putExtra("com.qingniu.ble.EXTRA_DEVICE_ADDRESS", deviceAddress);
        intent.putExtra("com.qingniu.scale.constant.EXTRA_USER_DEFINED_DELETE_DATA", deleteUser);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * success travels as a boolean extra, the same pattern broadcastScaleConfig uses.
     */
    public void broadcastIdentifyWeight(boolean success) {
        Intent intent = new Intent("com.qingniu.scale.constant.BROADCAST_UPDATE_IDENTIFY_WEIGHT_RESULT");
        intent.putExtra("com.qingniu.ble.EXTRA_DEVICE_ADDRESS", deviceAddress);
        intent.putExtra("com.qingniu.scale.constant.EXTRA_UPDATE_IDENTIFY_WEIGHT", success);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Because Double matches putExtra's Serializable overload before any unboxing is considered,
     * receivers must read this extra with getSerializableExtra, not getDoubleExtra.
     */
    public void broadcastStableWeight(Double stableWeight) {
        Intent intent = new Intent("com.qingniu.scale.constant.BROADCAST_GET_STABLE_WEIGHT");
        intent.putExtra("com.qingniu.ble.EXTRA_DEVICE_ADDRESS", deviceAddress);
        intent.putExtra("com.qingniu.scale.constant.STABLE_WEIGHT", stableWeight);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Broadcasts the measurement unchanged, with none of the zero-weight filtering or body fat
     * selection done by sendRealTimeData.
     */
    public void broadcastRealTimeData(ScaleMeasuredBean scaleMeasuredData) {
        Intent intent = new Intent("com.qingniu.scale.constant.BROADCAST_GET_REAL_TIME_DATA");
        intent.putExtra("com.qingniu.ble.EXTRA_DEVICE_ADDRESS", deviceAddress);
        intent.putExtra("com.qingniu.scale.constant.EXTRA_MEASURED_DATA", scaleMeasuredData);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    public void broadcastScaleConfig(boolean success) {
        Intent intent = new Intent("com.qingniu.scale.constant.BROADCAST_SET_USER_SCALE_CONFIG_RESULT");
        intent.putExtra("com.qingniu.ble.EXTRA_DEVICE_ADDRESS", deviceAddress);
        intent.putExtra("com.qingniu.scale.constant.EXTRA_SET_USER_SCALE_CONFIG_RESULT", success);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Only the device address is attached; the action alone tells receivers that interaction has
     * begun.
     */
    public void broadcastStartInteracting() {
        Intent intent = new Intent("com.qingniu.ble.BROADCAST_ON_START_INTERACTING");
        intent.putExtra("com.qingniu.ble.EXTRA_DEVICE_ADDRESS", deviceAddress);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    public void broadcastUserRegister(RegisterUserResult registerUser) {
        Intent intent = new Intent("com.qingniu.scale.constant.BROADCAST_VA_USER_REGISTER_DATA");
        intent.putExtra("com.qingniu.ble.EXTRA_DEVICE_ADDRESS", deviceAddress);
        intent.putExtra("com.qingniu.scale.constant.EXTRA_USER_REGISTER_DATA", registerUser);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Carries the access result object; ScaleVaManager sends broadcastSyncComplete right after
     * this with fields taken from the same result.
     */
    public void broadcastUserVisit(UserAccessResult visitUser) {
        Intent intent = new Intent("com.qingniu.scale.constant.BROADCAST_VA_USER_VISIT_DATA");
        intent.putExtra("com.qingniu.ble.EXTRA_DEVICE_ADDRESS", deviceAddress);
        intent.putExtra("com.qingniu.scale.constant.EXTRA_USER_VISIT_DATA", visitUser);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Sends the user id, the slot index and the outcome as three separate extras, so receivers
     * need not unpack an access result.
     */
    public void broadcastSyncComplete(String userID, int userIndex, boolean success) {
        Intent intent = new Intent("com.qingniu.scale.constant.BROADCAST_ON_SYNC_USER_INFO_COMPLETE");
        intent.putExtra("com.qingniu.ble.EXTRA_DEVICE_ADDRESS", deviceAddress);
        intent.putExtra("com.qingniu.scale.constant.EXTRA_ON_SYNC_USER_ID", userID);
        intent.putExtra("com.qingniu.scale.constant.EXTRA_ON_SYNC_USER_INDEX", userIndex);
        intent.putExtra("com.qingniu.scale.constant.EXTRA_ON_SYNC_USER_RESULT", success);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

}
