/*
 * Builds outgoing frames for the scale protocol. Every builder ends in buildFrame, which lays out
 * the command, total length, a parameter and values, then appends a one-byte checksum. The other
 * builders only choose the command byte and compute values, such as clamped user data or a
 * timestamp split into four bytes.
 */
package scale.ble.protocol;

import app.scale.bean.UserInfo;
import scale.sdk.ble.util.ByteUtils;

public class CommandBuilder {

    // Frame layout: command, total length, param, values..., checksum (sum of all preceding bytes)
    public static byte[] buildFrame(int command, int param, int... values) {
        // Example: buildFrame(31, 5, 16) gives 5 bytes: 31, 5, 5, 16, 57. Each value is cut to its
        // low 8 bits.
        int frameLength = values.length + 4;
        byte[] frame = new byte[frameLength];
        frame[0] = (byte) command;
        frame[1] = (byte) frameLength;
        frame[2] = (byte) param;
        for (int i = 0; i < values.length; i++) {
            frame[i + 3] = (byte) values[i];
        }
        for (int i = 0; i < frameLength - 1; i++) {
            // The checksum byte starts at 0 and byte addition wraps, so it holds the sum modulo
            // 256.
            frame[frameLength - 1] += frame[i];
        }
        return frame;
    }

    public static byte[] buildChecksumFrame(int prefix, int command, int... params) {
        return buildFrame(prefix, command, params);
    }

    public static byte[] buildPairingFrame(int command, String mac, long timestamp) {
        int[] timeBytes = toTimeBytes(timestamp);
        // The three low time bytes are combined by XOR with the top byte, then MAC bytes shifted
        // left by 2 or 1 are added; buildFrame cuts the total to one byte.
        int xor = timeBytes[0] ^ timeBytes[1] ^ timeBytes[2];
        int[] macBytes = ByteUtils.parseMac(mac);
        int b0 = macBytes[0] << 2;
        int b1 = macBytes[1] << 2;
        int b2 = macBytes[2] << 2;
        int b3 = macBytes[3] << 1;
        int b4 = macBytes[4] << 1;
        int b5 = macBytes[5] << 1;
        return buildFrame(64, command, (timeBytes[3] ^ xor) + b5 + b4 + b3 + b2 + b1 + b0);
    }

    public static byte[] buildParamFrame(int command, int value) {
        return buildFrame(31, command, value);
    }

    public static byte[] buildAckFrame(int command) {
        return buildFrame(50, command);
    }

    public static byte[] buildUserInfoFrame(int command, int scaleType, UserInfo user) {
        int[] params;
        int height = user.getHeight();
        int age = user.getAge();
        int sex = user.getGender();

        params = new int[4];
        // Height is clamped to 60..220 and age to 6..80. For example, height 250 is sent as 220
        // and age 3 as 6.
        if (height < 60) {
            height = 60;
        } else if (height > 220) {
            height = 220;
        }
        if (age < 6) {
            age = 6;
        } else if (age > 80) {
            age = 80;
        }
        params[0] = height;
        params[1] = age;
        params[2] = sex;
        params[3] = 1;
        return buildFrame(command, scaleType, params);
    }

    public static byte[] buildTimeFrame(int command, long timestamp) {
        int[] timeBytes = toTimeBytes(timestamp);
        return buildFrame(32, command, timeBytes[0], timeBytes[1], timeBytes[2], timeBytes[3]);
    }

    public static int[] toTimeBytes(long timestamp) {
        // Converts milliseconds to whole seconds and subtracts a fixed offset; the four bytes are
        // then taken lowest first.
        timestamp = timestamp / 1000 - 946656000;
        int[] bytes = new int[4];
        bytes[0] = (int) (timestamp >> 0) & 0xFF;
        bytes[1] = (int) (timestamp >> 8) & 0xFF;
        bytes[2] = (int) (timestamp >> 16) & 0xFF;
        bytes[3] = (int) (timestamp >> 24) & 0xFF;
        return bytes;
    }

}
