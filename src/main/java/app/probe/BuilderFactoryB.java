package app.probe;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The receive side of the Wi-Fi probes whose commands ParamPacketBuilder builds. The TCP stream is
 * cut into blocks by a FrameParser; every block is 525 bytes:
 * <pre>
 * [0..3] 5A A5 FF 00   sync
 * [4..5] 02 0D         block size, big-endian
 * [7]    type          00 status (a frame starts), 10 line, 11 frame end
 * status: [8..15] the probe's state, 5A A5 b2 b3 and four more bytes (parseState reads them),
 *                [13] its Wi-Fi channel
 * line:   [8..9] line index, big-endian, [10..521] its 512 samples
 * end:    [8..9] the frame's line count
 * </pre>
 * The probe sends a status block before each frame, and at least every 200 ms while frozen. The
 * observer hears {"state"} for each status block and {"state", "raw"} for each whole frame: its
 * lines one after another.
 */
public class BuilderFactoryB extends SessionConfig implements ByteDataListener {
    public static final int TYPE_STATUS = 0x00, TYPE_LINE = 0x10, TYPE_END = 0x11;
    public static final int SAMPLES = 512;

    /** What some devices' status parsers switch off; the parsing here reads none of it. */
    public static class Options {
        public boolean enabled = true;
    }

    public final Options options = new Options();
    public FrameParser parser = new FrameParser();
    public Map<String, Object> state;
    public byte[] frame = new byte[256 * SAMPLES];
    public int lines;

    public BuilderFactoryB() {
        parser.setListener(this);
    }

    public static BuilderFactoryB create() {
        return new BuilderFactoryB();
    }

    @Override
    public void write(byte[] data, String key) {
        parser.feed(data);
    }

    @Override
    public void onData(byte[] block, int len) {
        if (block.length < 10 || block[0] != 0x5A || block[1] != (byte) 0xA5 || block[2] != (byte) 0xFF || block[3] != 0) {
            return;
        }
        int index = (block[8] & 0xFF) << 8 | block[9] & 0xFF;
        if (block[7] == TYPE_STATUS) {
            Object parsed = parseState(Arrays.copyOfRange(block, 8, 16)).get("state");
            if (parsed != null) {
                state = (Map<String, Object>) parsed;
                notify(state, null);
            }
            lines = 0;
        } else if (block[7] == TYPE_LINE && block.length >= 10 + SAMPLES) {
            if ((index + 1) * SAMPLES > frame.length) {
                frame = Arrays.copyOf(frame, (index + 1) * SAMPLES);
            }
            System.arraycopy(block, 10, frame, index * SAMPLES, SAMPLES);
            lines = Math.max(lines, index + 1);
        } else if (block[7] == TYPE_END && lines > 0 && state != null) {
            notify(state, Arrays.copyOf(frame, lines * SAMPLES));
            lines = 0;
        }
    }

    public void notify(Map<String, Object> state, byte[] raw) {
        if (observer != null) {
            Map<String, Object> update = new HashMap<>();
            update.put("state", state);
            if (raw != null) {
                update.put("raw", raw);
            }
            observer.update(update);
        }
    }

    /**
     * The probe's state from its status bytes, under "state": b2 bit 7 live, bits 4-6 the
     * transducer (1 is the first), bits 0-1 the zoom; b3 bits 0-6 the gain; byte 5 the Wi-Fi
     * channel, when not 0. No "state" when the bytes are not a status. Devices whose probes report
     * otherwise override this.
     */
    public Map<String, Object> parseState(byte[] status) {
        Map<String, Object> result = new HashMap<>();
        if (status.length >= 4 && status[0] == 0x5A && status[1] == (byte) 0xA5) {
            Map<String, Object> state = new HashMap<>();
            state.put("live", (status[2] & 0x80) != 0);
            state.put("trans", Math.max(0, ((status[2] & 0x70) >> 4) - 1));
            state.put("zoom", status[2] & 0x03);
            state.put("gain", status[3] & 0x7F);
            if (status.length > 5 && status[5] != 0) {
                state.put("channel", status[5] & 0xFF);
            }
            result.put("state", state);
        }
        return result;
    }
}
