/*
 * Decodes incoming scale frames by their first byte and forwards the results to a StandbyListener.
 * Command 16 carries weight, status flags, capability bits and a mode mask. Its parsed capability
 * fields persist in the public fields between frames, and a changed scheme value is pushed once to
 * the profile listener as a range update. Commands 20 and 24 are only logged, and 21 reports a
 * standby on or off change.
 */
package qn.scale.decode;

import scale.ble.device.manager.ListenerManager;
import scale.ble.device.manager.ProfileCallback;
import app.flags.FlagCodes;
import common.log.Logger;
import app.scale.bean.RangeConfig;
import app.scale.bean.ScaleDevice;
import app.scale.bean.UserInfo;
import scale.sdk.ble.util.ByteUtils;

import scale.ble.protocol.CommandBuilder;
import scale.ble.protocol.ScaleDecoder;
import scale.ble.protocol.StandbyListener;

import java.util.ArrayList;
import java.util.UUID;

public class FoodDecoder extends ScaleDecoder {

    /**
     * Mode values enabled by byte 12 of a 14-byte weight frame, stored as powers of two; the list
     * is rebuilt only when such a frame arrives.
     */
    public final ArrayList<Integer> availableModes = new ArrayList<>();

    /**
     * Capability bits from byte 11; they keep their last values when a weight frame is shorter
     * than 13 bytes.
     */
    public boolean isStandby, isSupportAppSwitchUnit, isSupportAppPeel;

    /**
     * Multiplier for the raw weight: 0.1 when bit 4 of byte 8 is set, otherwise 1.
     */
    public double weightRadio;

    /**
     * Raw byte 7 of the last weight frame, mapped through FlagCodes before it is compared with
     * rangeSettings.
     */
    public int schemeType;

    public StandbyListener standbyListener;

    /**
     * Level is fixed to the device type at construction; high tracks the last reported scheme
     * value.
     */
    public RangeConfig rangeSettings;

    public FoodDecoder(ScaleDevice deviceInfo, UserInfo userInfo, StandbyListener standbyListener) {
        super(deviceInfo, userInfo, standbyListener);
        this.standbyListener = standbyListener;
        this.rangeSettings = new RangeConfig();
        this.rangeSettings.setLevel(deviceInfo.getType());
    }

    @Override
    public void send(UUID serviceUuid, byte[] data) {
        // Null frames are dropped before the first byte is read.
        if (data == null) {
            return;
        }
        byte command = data[0];
        switch (command) {
            case 20: {
                // Byte 2 holds the reply code: 0, 1 and 2 are each logged, and any other value is
                // ignored.
                byte feedback = data[2];
                if (feedback == 0) {
                    Logger.debug("QNFoodDecoderImpl", "设置失败");
                    return;
                }
                if (feedback == 1) {
                    Logger.debug("QNFoodDecoderImpl", "设置单位成功");
                    return;
                }
                if (feedback == 2) {
                    Logger.debug("QNFoodDecoderImpl", "设置去皮成功");
                    return;
                }
                return;
            }
            case 21: {
                byte[] response = CommandBuilder.buildFrame(22, data[2]);
                // Only a value of 1 in byte 2 means standby on; any other value reports off.
                boolean standby = data[2] == 1;
                Logger.debug("QNFoodDecoderImpl", "秤端通知APP秤端启动去皮操作：" + standby);
                standbyListener.onStandbyChanged(standby);
                return;
            }
            case 24: {
                Logger.debug("QNFoodDecoderImpl", "待机时间设置回复：" + (data[2] == 1));
                return;
            }
            case 16: {
                // Byte 4 goes to the listener's scaleVersion parameter.
                int type = data[4] & 0xFF;
                Logger.debug("QNFoodDecoderImpl", "蓝牙方案类型为：" + (data[6] & 0xFF)
                        + ",0x01-Nordic方案，0x02-TLRS8232方案，0x03-合泰BC7601方案，0x04-杰理AC6368A方案");
                schemeType = data[7] & 0xFF;
                int length = data.length;

                // 13 bytes are needed to reach index 11; shorter frames leave the three capability
                // flags unchanged.
                if (length >= 13) {
                    isStandby = (data[11] & 0x01) == 1;
                    isSupportAppSwitchUnit = ((data[11] >> 1) & 0x01) == 1;
                    isSupportAppPeel = ((data[11] >> 2) & 0x01) == 1;
                }
                // Only an exact 14-byte frame updates the modes, and the list is cleared first so
                // bits that turned off drop out. Example: byte 12 = 0x05 gives [1, 4].
                if (length == 14) {
                    int modes = data[12] & 0xFF;
                    availableModes.clear();
                    if ((modes & 0x01) == 1) {
                        availableModes.add(1);
                    }
                    if (((modes >> 1) & 0x01) == 1) {
                        availableModes.add(2);
                    }
                    if (((modes >> 2) & 0x01) == 1) {
                        availableModes.add(4);
                    }
                    if (((modes >> 3) & 0x01) == 1) {
                        availableModes.add(8);
                    }
                    if (((modes >> 4) & 0x01) == 1) {
                        availableModes.add(16);
                    }
                }

                // Byte 8 bits: 0 tare (peel), 1 negative, 2 overload, 3 steady, 4 weight scale,
                // 5-6 battery number, 7 range.
                int flags = data[8] & 0xFF;
                boolean weightPeel = (flags & 1) == 1;
                boolean isNegative = ((flags >> 1) & 1) == 1;
                boolean isOverload = ((flags >> 2) & 1) == 1;
                boolean isSteady = ((flags >> 3) & 1) == 1;
                int batteryNumber = ((flags >> 5) & 0b11);
                int range = (flags >> 7) & 0b1;
                // flags is reused here for bit 4 alone, after the other bits were read from it.
                flags = (flags >> 4) & 0x01;
                weightRadio = flags != 0 ? 0.1f : 1;
                Logger.debug("QNFoodDecoderImpl", "batteryNumber=" + batteryNumber
                        + ",weightRadio=" + weightRadio
                        + ",range=" + range);
                // Example: raw value 1234 with bit 4 set gives about 123.4; with the bit clear it
                // gives 1234.
                int weightValue = ByteUtils.toUnsignedShort(data[9], data[10]);
                double weight = weightValue * weightRadio;
                ProfileCallback callback = ListenerManager.getInstance().getListener();
                // The range update is sent only when a profile listener is registered and the
                // mapped scheme differs from the stored high value, so repeated frames with the
                // same scheme notify once.
                if (callback != null && rangeSettings != null) {
                    int schemeValue = FlagCodes.toIndex(schemeType);
                    if (rangeSettings.getHigh() != schemeValue) {
                        rangeSettings.setHigh(schemeValue);
                        callback.onRangeConfig(rangeSettings);
                    }
                }
                // Positional arguments: tare, negative and overload, then weight, the byte-4 type
                // and steady. measureMode is always null here.
                standbyListener.onBodyData(weightPeel, isNegative, isOverload, weight, type, isSteady, null, weightRadio, isStandby, isSupportAppSwitchUnit, isSupportAppPeel, availableModes);
            }
            // Case 16 falls through to here, which does nothing.
            default:
                break;
        }
    }

}
