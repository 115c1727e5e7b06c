/*
 * Declares the outbound call that sends weight, age, height and gender to the scale.
 */
package qn.scale.decode;

import scale.sdk.base.callback.BaseCallback;

import java.util.UUID;

public interface ImpedanceListener extends BaseCallback {

    void sendMeasureParams(UUID serviceUuid, double weight, int age, double height, int gender);

}
