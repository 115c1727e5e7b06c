/*
 * Runs a weight-and-impedance measurement exchange, decoding incoming frames in send and answering
 * each through callback.sendPacket. Frame 18 records the scale type used in every outgoing frame
 * and sends the user profile. Frame 16 carries weight with a status byte that moves from a live
 * weight, to a stable weight with resistance, to a final result reported once. Frame 20 is
 * acknowledged. The resistance and impedance flag set at status 1 are read back at status 2, so
 * status 1 must arrive first for the result to include them.
 */
package qn.scale.decode;

import app.config.ComputeUtil;
import app.scale.config.ConfigManager;
import common.log.Logger;
import app.scale.bean.DeviceConfig;
import app.scale.bean.RangeConfig;
import app.scale.bean.ScaleDevice;
import app.scale.bean.ScaleMeasuredBean;
import app.scale.bean.UserInfo;
import scale.sdk.ble.util.ByteUtils;

import com.qingniu.scale.model.BleScaleData;

import scale.ble.protocol.CommandBuilder;
import scale.ble.protocol.DecoderBase;

import java.util.Calendar;
import java.util.UUID;

public class ImpedanceScaleDecoder extends DecoderBase implements ImpedanceListener {

    /**
     * Taken from byte 2 of frame 18; every outgoing frame carries it, so it stays 0 until that
     * frame arrives.
     */
    public int scaleType;

    public boolean hasImpedance;

    public boolean hasStarted;

    /**
     * Set together with resistanceSnapshot from the same bytes; both feed the 50 and 500
     * resistance fields of the result.
     */
    public int resistance;

    public int resistanceSnapshot;

    public DecoderCallback callback;

    public RangeConfig deviceSettings;

    public double weightDivisor;

    public ImpedanceScaleDecoder(ScaleDevice deviceInfo, UserInfo userInfo, DecoderCallback callback) {
        super(deviceInfo, userInfo, callback);
        // Raw weights are divided by 10, and divideWeight then scales anything over 250 down
        // further.
        this.weightDivisor = 10.0D;
        this.hasImpedance = false;
        this.callback = callback;
        this.deviceSettings = new RangeConfig();
        this.deviceSettings.setLevel(deviceInfo.getType());
        DeviceConfig deviceConfig = ConfigManager.getInstance().getConfig();
        this.deviceSettings.setHigh(deviceConfig.getUnit());
    }

    public final void sendUserProfile(UUID serviceUuid, int unit) {
        int unitType;
        // Units 2 and 8 map to unit type 2; every other unit, including kg, maps to 1.
        switch (unit) {
            case 2:
            case 8:
                unitType = 2;
                break;
            default:
                unitType = 1;
                break;
        }
        // Gender 1 is sent as 0, and any other value as 1.
        byte[] frame = CommandBuilder.buildFrame(19, scaleType, userInfo.getHeight(), userInfo.getAge(), userInfo.getGender() == 1 ? 0 : 1, unitType);
        callback.sendPacket(serviceUuid, frame);
    }

    @Override
    public void send(UUID serviceUuid, byte[] data) {
        if (data == null) {
            return;
        }
        byte command = data[0];
        switch (command) {
            case 20: {
                byte[] frame = CommandBuilder.buildParamFrame(scaleType, 20);
                callback.sendPacket(serviceUuid, frame);
                return;
            }
            case 16: {
                // Example: raw 705 gives 70.5.
                double weight = divideWeight(ByteUtils.toUnsignedShort(data[3], data[4]), weightDivisor);
                if (data[5] == 0) {
                    // Status 0 is a live reading: state 6 and a weight update with 0 as the second
                    // value.
                    setState(6);
                    callback.onWeightUpdate(weight, 0);
                    return;
                }
                if (data[5] == 1) {
                    byte[] frame = CommandBuilder.buildParamFrame(scaleType, 16);
                    callback.sendPacket(serviceUuid, frame);
                    // The frame is acknowledged first, then resistance is stored before the user
                    // info frame goes out; a value of 0 leaves hasImpedance as it was.
                    resistance = resistanceSnapshot = ByteUtils.toUnsignedShort(data[6], data[7]);
                    if (resistance > 0) {
                        hasImpedance = true;
                    }
                    Logger.debug("YolandaDecoderImpl", "本次测量时是否有完整的阻抗测量：" + hasImpedance + ",阻抗值为：" + resistance);
                    frame = CommandBuilder.buildUserInfoFrame(17, scaleType, userInfo);
                    callback.sendPacket(serviceUuid, frame);
                    callback.showWeight(weight);
                    return;
                }
                if (data[5] == 2) {
                    byte[] frame = CommandBuilder.buildParamFrame(scaleType, 16);
                    callback.sendPacket(serviceUuid, frame);
                    BleScaleData scaleData = buildScaleData(weight, Calendar.getInstance().getTime(),
                            resistance, resistanceSnapshot, hasImpedance);
                    ScaleMeasuredBean result = buildMeasureResult(scaleData, userInfo);
                    // State 9 marks a result already reported, so a repeated status-2 frame is
                    // acknowledged but sends no second onMeasureComplete.
                    if (state != 9) {
                        setState(9);
                        callback.onMeasureComplete(result);
                    }
                }
                return;
            }
            case 18: {
                scaleType = ByteUtils.toUnsignedInt(data[2]);
                // The scale type is kept even from a short frame; only frames of at least 10 bytes
                // start the measurement and trigger the profile.
                if (data.length < 10) {
                    return;
                }
                // State 1 is the initial state from DecoderBase; hasStarted limits the move to
                // state 5 to the first full frame.
                if (!hasStarted && state == 1) {
                    hasStarted = true;
                    setState(5);
                }
                // Kg is used when no device config is available.
                int unit = ComputeUtil.UNIT_KG;
                DeviceConfig deviceConfig = ConfigManager.getInstance().getConfig();
                if (deviceConfig != null) {
                    unit = deviceConfig.getUnit();
                }
                sendUserProfile(serviceUuid, unit);
            }
            default:
                break;
        }
    }

    @Override
    public void sendMeasureParams(UUID serviceUuid, double weight, int age, double height, int gender) {
        // Weight and height are sent in tenths, truncated, each as a high byte then a low byte.
        // Example: 70.5 gives 705, sent as 0x02, 0xC1; height 170.0 gives 1700, sent as 0x06,
        // 0xA4.
        int weightValue = (int) (weight * 10.0D);
        int heightValue = (int) (height * 10.0D);
        byte[] command = CommandBuilder.buildFrame(31, scaleType, 16,
                weightValue >> 8, weightValue & 255, age, heightValue >> 8, heightValue & 255, gender);
        callback.sendPacket(serviceUuid, command);
    }

    @Override
    public void onCharacteristicRead(UUID serviceUuid, byte[] data) {
        // Reads go through the same decoding as incoming frames.
        if (data == null) {
            return;
        }
        send(serviceUuid, data);
    }

}
