/*
 * Two values for whether the phone's Bluetooth is on or off, passed on as a ResultInfo.
 */
package scale.sdk.api.constant;

import app.sdk.scale.result.ResultInfo;

/**
 * The phone's Bluetooth switch, as reported by BluetoothStateReceiver.
 */
public enum BluetoothState implements ResultInfo {
    PoweredOn,
    PoweredOff
}
