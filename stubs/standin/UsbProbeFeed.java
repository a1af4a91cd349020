// Stands in for a USB probe (US-1C) as UsbDataConnection speaks to it: its vendor control requests
// (0xC1 reset, 0xC2 stream on/off, 0xC3 status: 1 while live), the 512-byte command block the app
// writes to its bulk-out endpoint before each frame (ParamPacketBuilder's packets, taken as
// ParamProbeStandIn takes them: 5A A5 live, mode, zoom and gain, 58 85 colour box, 59 95 PW gate...),
// and what its bulk-in endpoint delivers: 512-byte blocks, each one line of 512 samples, 128 lines a
// frame computed from ProbeStandIn's phantom (the same speckle and moving reflector), in colour,
// power and PW 32 extra rows after them (ParamProbeStandIn's flow rows), and after each frame one
// transfer (32 blocks) of empty blocks, marked AA 55 at their first four 64-byte marks. It starts
// frozen; while frozen or with the stream off, a bulk read has nothing and times out. It opens no
// port: Robolectric's UsbDeviceConnection does not answer a transfer itself, so a test or the start
// hands them to this feed.
package standin;

import java.io.IOException;
import java.net.Socket;
import java.util.Arrays;

public class UsbProbeFeed extends ParamProbeStandIn {
    public static final int BLOCK = 512, EMPTY_BLOCKS = 32;
    public static final int RESET_REQUEST = 0xC1, STREAM_REQUEST = 0xC2, STATUS_REQUEST = 0xC3;

    /** The next block of the current frame: lines first, then the extra rows, then the empty ones. */
    public int block;
    /** The lines of the current frame (B and extra rows), and its extra rows; taken as it starts. */
    public int frameLines = LINES;
    byte[] extra;
    /** Whether the stream is on (0xC2). */
    public volatile boolean streaming = false;

    public UsbProbeFeed(String id) {
        super(id);
    }

    /**
     * A bulk read of len bytes into buf from off: while live and streaming, the next whole blocks
     * and len; otherwise nothing comes within the timeout, -1, and the next frame starts afresh.
     */
    public int read(byte[] buf, int off, int len, int timeout) {
        synchronized (this) {
            if (running && streaming) {
                fill(buf, off, len);
                return len;
            }
            block = 0;
        }
        sleep(timeout);
        return -1;
    }

    void fill(byte[] buf, int off, int len) {
        for (int o = off; o + BLOCK <= off + len; o += BLOCK) {
            if (block == 0) {
                frameCount++;
                placed.add(reflectorLine(frameCount) + "," + reflectorSample(zoom));
                // B and M frames are the B lines; colour and power (mode 2) and PW (3) add 32 rows.
                extra = modeBits == 3 ? pwRows(frameCount) : modeBits == 2 ? colorRows(frameCount) : null;
                frameLines = extra == null ? LINES : LINES + EXTRA_ROWS;
            }
            Arrays.fill(buf, o, o + BLOCK, (byte) 0);
            if (block < LINES) {
                int rl = reflectorLine(frameCount), rs = reflectorSample(zoom);
                double scale = gain() / 60.0;
                for (int s = 0; s < SAMPLES; s++) {
                    buf[o + s] = (byte) Math.min(255, (int) (phantom(block, s, frameCount, rl, rs) * scale));
                }
            } else if (block < frameLines) {
                System.arraycopy(extra, (block - LINES) * SAMPLES, buf, o, SAMPLES);
            } else {
                for (int mark = 0; mark < 256; mark += 64) {
                    buf[o + mark] = (byte) 0xAA;
                    buf[o + mark + 1] = 0x55;
                }
            }
            block = (block + 1) % (frameLines + EMPTY_BLOCKS);
        }
    }

    /** A bulk write: the command block, its packets taken one after the other; returns len. */
    public synchronized int write(byte[] buf, int off, int len) {
        byte[] b = Arrays.copyOfRange(buf, off, off + len);
        try {
            for (int i = 0; i + 4 <= b.length; ) {
                int used = command(b, i, null);
                if (used < 0) break;
                i += used;
            }
        } catch (IOException ignored) {
        }
        return len;
    }

    /** A vendor control request: reset starts the next frame afresh, 0xC2 turns the stream on (value 1) or off, 0xC3 reads 1 while live. */
    public synchronized int control(int request, int value, byte[] buf, int len) {
        if (request == RESET_REQUEST) {
            block = 0;
        } else if (request == STREAM_REQUEST) {
            streaming = value == 1;
        } else if (request == STATUS_REQUEST && buf != null && len > 0) {
            buf[0] = (byte) (running ? 1 : 0);
            return 1;
        }
        return 0;
    }

    /** The state goes back on the status request, not after a command. */
    @Override
    void echo(Socket s) {
    }
}
