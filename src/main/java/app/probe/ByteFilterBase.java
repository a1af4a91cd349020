package app.probe;

/**
 * The command block of USB devices: the packets of ParamPacketBuilder's heartbeat, zero-padded or
 * cut to the block length the link writes (512 bytes).
 */
public class ByteFilterBase extends ParamPacketBuilder {
    public static final int BLOCK = 512;

    /**
     * The link reads the probe's next frame right after writing this block, so the block also sets
     * how many 512-byte blocks that frame holds: the current mode's lines and extra lines in the
     * device's mode table (a US-1C's 128 in B and M, 160 in colour, power and PW), as the ultrasound
     * stack's command frame sets its encoder's frame size for the mode.
     */
    @Override
    public byte[] resolve(ProbeSession session, String path) {
        SystemInfo table = ((ImageFrameProcessor) session.getScanSetup().pipeline).mapBuilder;
        if (table instanceof ModeTable) {
            int[] geometry = ((ModeTable) table).modes.get(session.getMode());
            if (geometry != null) {
                session.platform.setBlockCount(geometry[0] * (geometry[1] + geometry[2]) / BLOCK);
            }
        }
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
