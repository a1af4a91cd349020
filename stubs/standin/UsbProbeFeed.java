// Stands in for what a USB probe's bulk-in endpoint delivers, as UsbDataConnection reads it: 512-byte
// blocks, each one line of 512 samples, 128 lines a frame computed from ProbeStandIn's phantom (the
// same speckle and moving reflector), and after each frame one transfer (32 blocks) of empty blocks,
// marked AA 55 at their first four 64-byte marks. It opens no port: Robolectric's UsbDeviceConnection
// does not fill a bulk read itself, so a test or the start hands it this feed's blocks.
package standin;

public class UsbProbeFeed extends ProbeStandIn {
    public static final int BLOCK = 512, EMPTY_BLOCKS = 32;

    /** The next block of the current frame: lines first, then the empty ones. */
    public int block;

    public UsbProbeFeed(String id) {
        super(id);
    }

    /** Fills len bytes of buf from off with the next whole blocks; returns len. */
    public synchronized int read(byte[] buf, int off, int len) {
        for (int o = off; o + BLOCK <= off + len; o += BLOCK) {
            if (block < LINES) {
                if (block == 0) {
                    frameCount++;
                    placed.add(reflectorLine(frameCount) + "," + reflectorSample(zoom));
                }
                int rl = reflectorLine(frameCount), rs = reflectorSample(zoom);
                double scale = gain() / 60.0;
                for (int s = 0; s < SAMPLES; s++) {
                    buf[o + s] = (byte) Math.min(255, (int) (phantom(block, s, frameCount, rl, rs) * scale));
                }
            } else {
                for (int mark = 0; mark < 256; mark += 64) {
                    buf[o + mark] = (byte) 0xAA;
                    buf[o + mark + 1] = 0x55;
                }
            }
            block = (block + 1) % (LINES + EMPTY_BLOCKS);
        }
        return len;
    }
}
