/*
 * Maps system adapter power broadcasts to BluetoothState values for the listener: STATE_OFF gives
 * PoweredOff and STATE_ON gives PoweredOn. A missing state extra reads as -1 and, like the
 * turning-on and turning-off states, matches no case and is ignored.
 */
package app.receiver;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.callback.ResultCallback;
import scale.sdk.api.constant.BluetoothState;

/**
 * 用于监听系统蓝牙开关状态
 */
public class BluetoothStateReceiver extends BroadcastReceiver {
    /**
     * Assigned directly by callers; while null, state changes are dropped.
     */
    public ResultCallback listener;

    @Override
    public void onReceive(Context context, Intent intent) {
        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
        switch (state) {
            case BluetoothAdapter.STATE_OFF:
                if(listener != null) {
                    listener.onResult(BluetoothState.PoweredOff);
                }
                break;
            case BluetoothAdapter.STATE_ON:
                if(listener != null) {
                    listener.onResult(BluetoothState.PoweredOn);
                }
                break;
        }
    }
}
