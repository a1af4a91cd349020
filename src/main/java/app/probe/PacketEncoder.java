package app.probe;

/** Turns a command packet built as ints (one byte each) into the bytes sent to the probe. */
public class PacketEncoder {
    public static byte[] encode(int[] packet) {
        byte[] bytes = new byte[packet.length];
        for (int i = 0; i < packet.length; i++) {
            bytes[i] = (byte) packet[i];
        }
        return bytes;
    }
}
