package app.probe;

/**
 * The command block of USB devices: the packets of ParamPacketBuilder's heartbeat, zero-padded or
 * cut to the block length the link writes (512 bytes).
 */
public class ByteFilterBase extends ParamPacketBuilder {
    public static final int BLOCK = 512;

    @Override
    public byte[] resolve(ProbeSession session, String path) {
        return filterBytes(session, BLOCK);
    }

    public byte[] filterBytes(ProbeSession session, int length) {
        byte[] packets = buildAll(session, true);
        byte[] block = new byte[length];
        if (packets != null) {
            System.arraycopy(packets, 0, block, 0, Math.min(length, packets.length));
        }
        return block;
    }
}
