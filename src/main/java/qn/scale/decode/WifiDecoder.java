/*
 * Sends a Wi-Fi network name and password to a scale in chunks, with each step driven by the
 * scale's replies. configureWifi validates the inputs, splits them and starts retryRunnable, which
 * sends the start command up to three times until reply 97 arrives. Replies 97 and 99 send the
 * next name chunk, and 99 after the last chunk announces the password. Replies 101 and 103 send
 * password chunks, and 104 reports the final outcome, which is echoed back. chunkIndex is shared
 * by both phases and is reset to 0 before each one.
 */
package qn.scale.decode;

import android.text.TextUtils;

import scale.ble.device.decoder.impl.ScaleDecoder;
import scale.ble.device.service.BleCallback;
import common.log.Logger;
import app.scale.bean.ScaleDevice;
import app.scale.bean.UserInfo;
import scale.sdk.ble.util.ByteUtils;

import scale.ble.protocol.CommandBuilder;
import scale.ble.uuid.GattUuids;

import java.util.ArrayList;
import java.util.UUID;

public class WifiDecoder extends ScaleDecoder implements BleCallback {

    /**
     * Name bytes as split by ByteUtils.splitBytes; the start command sends their count.
     */
    public ArrayList<byte[]> ssidChunks;

    public ArrayList<byte[]> passwordChunks;

    public int ssidType;

    public int passwordType;

    /**
     * Index of the next chunk to send; sendChunk advances it, so after a send it equals the number
     * of chunks already sent.
     */
    public int chunkIndex;

    /**
     * Limits the start command to three sends, 400 ms apart. Reply 97 cancels them and restores
     * the count; a failed attempt restores it too, so configureWifi can start again.
     */
    public int retryCount = 3;

    public Runnable retryRunnable = new Runnable() {
        @Override
        public void run() {
            // Reaching zero means three start commands went unanswered, and state 21 is set.
            if (retryCount <= 0) {
                Logger.log("已经发送了三次启动wifi配网的命令了");
                retryCount = 3;
                setState(21);
                return;
            }
            // Each send restarts the name phase from its first chunk.
            chunkIndex = 0;
            byte[] command = CommandBuilder.buildFrame(96, ssidChunks.size());
            callback.sendPacket(null, command);
            retryCount--;
            mainHandler.postDelayed(retryRunnable, 400L);
        }
    };

    public WifiDecoder(ScaleDevice deviceInfo, UserInfo userInfo, DecoderCallback callback) {
        super(deviceInfo, userInfo, callback);
    }

    /**
     * 发送名字或者密码的命令
     *
     * @param serviceUuid 服务uuid
     * @param isName      是否是名字
     */
    public final void sendChunk(UUID serviceUuid, boolean isName) {
        int command;
        ArrayList<byte[]> chunks;
        // Name chunks use command 98, and password chunks use 102.
        command = isName ? 98 : 102;
        chunks = isName ? ssidChunks : passwordChunks;
        if (chunks == null || chunks.isEmpty()) {
            Logger.debug("DoubleDecoderImpl", "构建WIFI配网命令数据异常");
            return;
        }
        // An index past the last chunk sends nothing.
        if (chunkIndex > chunks.size() - 1) {
            Logger.debug("DoubleDecoderImpl", "构建WIFI配网命令条数异常");
            return;
        }
        int[] buf = ByteUtils.toIntArray(chunks.get(chunkIndex));
        // The chunk number in the frame is 1-based: the first chunk goes out as 1 and leaves
        // chunkIndex at 1.
        byte[] frame = CommandBuilder.buildFrame(command, ++chunkIndex, buf);
        callback.sendPacket(serviceUuid, frame);
    }

    @Override
    public boolean configureWifi(String ssid, String password, int ssidType, int passwordType) {
        if (ssid == null) {
            setState(201);
            return false;
        }
        // A null or empty password is replaced with a fixed eight-byte default, which passes the
        // length check below.
        if (TextUtils.isEmpty(password)) {
            password = "12345678";
        }
        // Lengths are checked on bytes in the platform default charset, not on the character
        // count.
        byte[] ssidBytes = ssid.getBytes();
        byte[] passwordBytes = password.getBytes();
        // Names over 32 bytes fail with state 201 and passwords outside 8 to 64 bytes fail with
        // 202, before any field is changed.
        if (ssidBytes.length > 32) {
            setState(201);
            return false;
        }
        if (passwordBytes.length < 8 || passwordBytes.length > 64) {
            setState(202);
            return false;
        }
        ssidChunks = ByteUtils.splitBytes(ssidBytes, 16, 16);
        passwordChunks = ByteUtils.splitBytes(passwordBytes, 16, 16);
        this.ssidType = ssidType;
        this.passwordType = passwordType;
        setState(20);
        mainHandler.post(retryRunnable);
        return true;
    }

    @Override
    public void onCharacteristicRead(UUID serviceUuid, byte[] data) {
        super.onCharacteristicRead(serviceUuid, data);
        if (data == null) {
            return;
        }
        // One-byte battery-level reads stop here; longer ones go on to the command switch.
        if (serviceUuid.equals(GattUuids.characteristicBatteryLevel)) {
            if (data.length == 1) {
                return;
            }
        }
        switch (data[0]) {
            case 108:
                // Byte 2 equal to 1 gives state 24, and anything else gives 25.
                setState(data[2] != 1 ? 25 : 24);
                return;
            case 18:
                // Frames of at least 15 bytes set state 23 unless bit 7 of byte 10 is set.
                if (data.length < 15) {
                    return;
                }
                boolean pass = (data[10] >> 7 & 1) == 1;
                if (pass) {
                    return;
                }
                setState(23);
                return;
            case 97:
                retryCount = 3;
                mainHandler.removeCallbacks(retryRunnable);
                // Status 1 in byte 2 starts the name phase with chunkIndex at 0; any other status
                // sets state 21.
                if (data[2] != 1) {
                    setState(21);
                    return;
                }
                sendChunk(serviceUuid, true);
                return;
            case 99:
                if (data[2] != 1) {
                    setState(21);
                    return;
                }
                // chunkIndex 0 means no name chunk has gone out yet, so the reply is ignored.
                if (ssidChunks == null || chunkIndex == 0) {
                    return;
                }
                // Example: with two name chunks, the reply to chunk 2 leaves chunkIndex at 2 and
                // switches to the password phase, announcing the chunk count and both types.
                if (chunkIndex == ssidChunks.size()) {
                    Logger.info("DoubleDecoderImpl", "发送所有设置wifi名字的命令");
                    if (passwordChunks != null && !passwordChunks.isEmpty()) {
                        chunkIndex = 0;
                        byte[] command = CommandBuilder.buildFrame(100, passwordChunks.size(), ssidType, passwordType);
                        callback.sendPacket(serviceUuid, command);
                        return;
                    }
                    // With no password chunks the exchange cannot continue, so state 21 is set.
                    setState(21);
                    return;
                }
                sendChunk(serviceUuid, true);
                return;
            case 101:
                if (data[2] != 1) {
                    setState(21);
                    return;
                }
                // The reply to the password announcement sends the first password chunk;
                // chunkIndex was reset to 0 when the announcement went out.
                sendChunk(serviceUuid, false);
                return;
            case 103:
                if (data[2] != 1) {
                    setState(21);
                    return;
                }
                if (passwordChunks == null) {
                    return;
                }
                if (chunkIndex == 0) {
                    return;
                }
                // After the last password chunk nothing more is sent.
                if (chunkIndex == passwordChunks.size()) {
                    Logger.info("DoubleDecoderImpl", "发送所有设置wifi秘钥的命令");
                    return;
                }
                sendChunk(serviceUuid, false);
                return;
            case 104:
                // Status 1 gives state 22 and anything else gives 21; either way the status byte
                // is echoed back in command 105.
                if (data[2] != 1) {
                    setState(21);
                } else {
                    setState(22);
                }
                byte[] frame = CommandBuilder.buildFrame(105, data[2]);
                callback.sendPacket(serviceUuid, frame);
                return;
            default:
        }
    }

}
