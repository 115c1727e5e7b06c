/*
 * Turns a firmware byte array into numbered, CRC-protected 20-byte packets, one per nextPacket
 * call. setFirmware resets the cursor and must come first. Callers then loop while hasNextPacket
 * and ask isBlockEnd after each packet, reading getChecksum before the next nextPacket call clears
 * it. The public fields are the shared cursor state, and release returns them to the empty state.
 */
package app.sdk.scale.ota;

/**
 * Cuts a firmware image into the OTA packets written to the scale's vendor characteristic.
 * <p>
 * Byte layout:
 * <ul>
 * <li>Data packet, 20 bytes: packet number (2 bytes, low byte first, counted from 0), 16 firmware
 * bytes (the last packet is padded with 0xFF), then the CRC of the 18 bytes before it.</li>
 * <li>Packets are grouped in blocks of 16. After the last packet of a block the manager writes the
 * 8-byte block check 02 FF, checksum, inverted checksum, CRC; the checksum is the 16-bit sum of
 * the block's 16-byte payloads.</li>
 * <li>CRC is CRC-16/CCITT-FALSE (polynomial 0x1021, initial value 0xFFFF), low byte first.</li>
 * </ul>
 * An upload is the start frame 01 FF, every data packet and one block check per block;
 * {@link #getPacketCount()} counts all of these frames.
 */
public class FirmwareUpdater {

    public static final int PACKET_SIZE = 20;
    public static final int PAYLOAD_SIZE = 16;
    public static final int BLOCK_PACKETS = 16;

    public byte[] firmware;
    public int dataPackets;
    public int packetIndex;
    public int checksum;

    public void setFirmware(byte[] firmware) {
        this.firmware = firmware;
        // Ceiling division: a 100-byte image gives (100 + 15) / 16 = 7 packets, the last one
        // carrying 4 firmware bytes and 12 padding bytes.
        this.dataPackets = (firmware.length + PAYLOAD_SIZE - 1) / PAYLOAD_SIZE;
        this.packetIndex = 0;
        this.checksum = 0;
    }

    public boolean hasNextPacket() {
        return firmware != null && packetIndex < dataPackets;
    }

    public byte[] nextPacket() {
        // The sum restarts at the first packet of each block, so getChecksum covers only the
        // current block.
        if (packetIndex % BLOCK_PACKETS == 0) {
            checksum = 0;
        }
        byte[] packet = new byte[PACKET_SIZE];
        packet[0] = (byte) (packetIndex & 0xFF);
        packet[1] = (byte) (packetIndex >> 8 & 0xFF);
        int offset = packetIndex * PAYLOAD_SIZE;
        for (int i = 0; i < PAYLOAD_SIZE; i++) {
            // Padding bytes past the end of the image count into the block checksum like real
            // ones.
            byte value = offset + i < firmware.length ? firmware[offset + i] : (byte) 0xFF;
            packet[2 + i] = value;
            // The mask keeps the running sum to 16 bits, wrapping on overflow.
            checksum = (checksum + (value & 0xFF)) & 0xFFFF;
        }
        // The CRC covers the packet number and payload, the 18 bytes in front of the CRC slot.
        byte[] head = new byte[PACKET_SIZE - 2];
        System.arraycopy(packet, 0, head, 0, head.length);
        appendCrc(packet, computeCrc(head));
        // Advanced last, so isBlockEnd and hasNextPacket see the count of packets already taken.
        packetIndex++;
        return packet;
    }

    /**
     * True when the packet just taken closes a block, including the shorter last block.
     */
    public boolean isBlockEnd() {
        // With 20 data packets this is true after packet 16 and after packet 20, which closes the
        // four-packet last block.
        return packetIndex > 0 && (packetIndex % BLOCK_PACKETS == 0 || packetIndex == dataPackets);
    }

    public int getChecksum() {
        return checksum;
    }

    public int computeCrc(byte[] data) {
        int crc = 0xFFFF;
        for (byte b : data) {
            // Each byte enters the high half of the register; the eight shifts then apply the
            // polynomial whenever the top bit falls out.
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }

    /**
     * Writes the CRC into the last two bytes of the frame, low byte first.
     */
    public void appendCrc(byte[] frame, int crc) {
        frame[frame.length - 2] = (byte) (crc & 0xFF);
        frame[frame.length - 1] = (byte) (crc >> 8 & 0xFF);
    }

    /**
     * Number of frames the upload writes: the start frame, the data packets and the block checks;
     * 0 before a firmware is set.
     */
    public int getPacketCount() {
        if (firmware == null) {
            return 0;
        }
        // 20 data packets make 1 start frame + 20 + 2 block checks = 23 frames.
        return 1 + dataPackets + (dataPackets + BLOCK_PACKETS - 1) / BLOCK_PACKETS;
    }

    public void release() {
        firmware = null;
        dataPackets = 0;
        packetIndex = 0;
        checksum = 0;
    }
}
