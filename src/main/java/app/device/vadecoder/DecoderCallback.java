/*
 * The decoder pushes bytes and command outcomes up to its manager through this interface. sendData
 * asks the manager to write bytes to the characteristic with the given UUID. The other methods
 * report configuration, unit change, identification, stable weight, the body measurement and
 * user-slot results.
 */
package app.device.vadecoder;

import app.scale.bean.ScaleMeasuredBean;
import scale.ble.protocol.ResultListener;
import sdk.scale.device.wsp.model.result.DeleteUserResult;
import sdk.scale.device.wsp.model.result.RegisterUserResult;
import sdk.scale.device.wsp.model.result.UserAccessResult;

import java.util.UUID;

/**
 * What VaDecoderImpl reports to its manager. Stored records, measure states, real-time weight and
 * the final measurement come through the ResultListener methods.
 */
public interface DecoderCallback extends ResultListener {

    void sendData(UUID uuid, byte[] data);

    void onDeviceConfigured();

    void onUnitModeChanged(boolean success);

    void onIdentifyResult(boolean success);

    void onWeightStable(double weight);

    void onBodyMeasureResult(ScaleMeasuredBean measured);

    void onRegisterUserResult(RegisterUserResult result);

    void onUserAccessResult(UserAccessResult result);

    void onDeleteUserResult(String userId, DeleteUserResult result);

}
