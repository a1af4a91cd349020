// Stands in for the Wi-Fi colour/PW ultrasound probe (the dialect of the ultrasound package's
// SessionFactory/ColorParams and ProbeDeviceBase sessions), on the sockets of ProbeStandIn: it takes
// 5A A5 commands (run, zoom, mode bits 2-3, drop-frame code), the 58 85 colour block and the 59 95
// PW block (blocks whose first 16 bytes do not sum to 0 are ignored), and reports an AB BA status
// with its own gain, harmonic and dynamic range. While a Doppler mode runs, each
// frame carries 32 extra rows after its 128 B rows: colour/power rows of the lines in the colour
// block's table, or PW spectrum and audio at the PW gate, computed from a phantom: a vessel at a
// fixed depth whose flowing segment moves along the lines with a pulsing velocity.
//     java -cp target/classes standin.ColorProbeStandIn "SL-3 0001"
package standin;

import java.io.IOException;
import java.net.Socket;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ColorProbeStandIn extends ProbeStandIn {

    public static final int EXTRA_ROWS = 32;
    /** Vessel depth band in samples, and the length of the flowing segment in lines. */
    public static final int VESSEL_TOP = 200, VESSEL_BOTTOM = 260, FLOW_LINES = 24;

    /** The probe's own harmonic and dynamic range, reported in the status. */
    public volatile int dynamicRange = 60;
    public volatile boolean harmonic = false;
    // State the commands set
    public volatile int modeBits = 0;
    public volatile int dropCode = 0;
    public volatile int colorBlocks = 0, pwBlocks = 0, badBlocks = 0;
    /** From the colour block: sample box, line table, power (dynamic level 1) or colour. */
    public volatile int boxStart = 40, boxSpan = 400, colorGain = 0;
    public volatile boolean power = false;
    public final int[] table = new int[16];
    /** From the PW block: gate line, start sample, length. */
    public volatile int gateLine = 64, gateStart = 220, gateLength = 20, pwGain = 0;

    /** "line" of every colour row that showed flow, over all frames sent. */
    public final Set<Integer> flowRows = ConcurrentHashMap.newKeySet();

    public ColorProbeStandIn(String id) {
        super(id);
        gainCode = 24;
        for (int i = 0; i < 16; i++) table[i] = 56 + i;
    }

    public static void main(String[] args) throws Exception {
        String id = args.length > 0 ? String.join(" ", args) : "SL-3 0001";
        final ColorProbeStandIn probe = new ColorProbeStandIn(id);
        probe.start();
        Runtime.getRuntime().addShutdownHook(new Thread(probe::stop));
        System.out.println("colour probe stand-in " + id + " on " + probe.host + ":" + PORT_IMAGE + "/" + PORT_CONTROL);
        while (probe.alive) {
            Thread.sleep(1000);
        }
    }

    /** Gain 30..105 from the 6-bit code of the status. */
    @Override
    public int gain() {
        return (int) (gainCode / 63.0 * 75.0 + 30.5);
    }

    /** The colour dialect: the 5A A5 command with mode bits, and the 58 85 and 59 95 blocks. */
    @Override
    int command(byte[] b, int i, Socket s) throws IOException {
        int h0 = b[i] & 0xFF, h1 = b[i + 1] & 0xFF;
        if (h0 == 0x5A && h1 == 0xA5) {
            running = (b[i + 2] & 0x80) != 0;
            zoom = b[i + 2] & 0x03;
            modeBits = (b[i + 2] >> 2) & 0x03;
            if ((b[i + 3] & 0x7F) != 0) dropCode = b[i + 3] & 0x7F;
            echo(s);
            return 4;
        }
        if (h0 == 0x58 && h1 == 0x85) {
            if (b.length - i < 32) return -1;
            if (!checksumOk(b, i)) {
                badBlocks++;
                return 32;
            }
            boxStart = ((b[i + 4] & 0xFF) + 2) * 2;
            boxSpan = ((b[i + 5] & 0xFF) - 4) * 2;
            power = b[i + 8] == 1;
            colorGain = b[i + 9] & 0xFF;
            for (int k = 0; k < 16; k++) table[k] = b[i + 16 + k] & 0xFF;
            colorBlocks++;
            return 32;
        }
        if (h0 == 0x59 && h1 == 0x95) {
            if (b.length - i < 16) return -1;
            if (!checksumOk(b, i)) {
                badBlocks++;
                return 16;
            }
            gateLine = b[i + 4] & 0xFF;
            gateStart = (b[i + 6] & 0xFF) * 2;
            gateLength = b[i + 7] & 0xFF;
            pwGain = b[i + 10] & 0xFF;
            pwBlocks++;
            return 16;
        }
        return 1;
    }

    static boolean checksumOk(byte[] b, int at) {
        int sum = 0;
        for (int k = 0; k < 16; k++) sum += b[at + k] & 0xFF;
        return (sum & 0xFF) == 0;
    }

    /** AB BA, run flag, frame id, gain code, zoom, harmonic, dynamic range, mode bits; 12 bytes. */
    @Override
    void echo(Socket s) throws IOException {
        byte[] e = new byte[12];
        e[0] = (byte) 0xAB;
        e[1] = (byte) 0xBA;
        e[2] = (byte) (running ? 0x80 : 0);
        e[3] = (byte) frameCount;
        e[4] = (byte) (gainCode & 63);
        e[5] = (byte) (zoom & 3);
        e[6] = (byte) (harmonic ? 1 : 0);
        e[7] = (byte) dynamicRange;
        e[8] = (byte) modeBits;
        synchronized (s) {
            s.getOutputStream().write(e);
        }
    }

    // ---- phantom

    /** First line of the flowing segment in frame n: it travels along the vessel and wraps. */
    public static int flowStart(int n) {
        return (n * 3) % (LINES - FLOW_LINES);
    }

    public static boolean inFlow(int line, int n) {
        int f = flowStart(n);
        return line >= f && line < f + FLOW_LINES;
    }

    /** Velocity in frame n, signed, pulsing between 20 and 100. */
    public static int velocity(int n) {
        return (int) Math.round(60 + 40 * Math.sin(n * 0.6));
    }

    @Override
    public byte[] frame(int n) {
        byte[] b = super.frame(n);
        if (modeBits != 2 && modeBits != 3) return b;
        byte[] out = new byte[b.length + EXTRA_ROWS * PACKET];
        System.arraycopy(b, 0, out, 0, b.length);
        byte[] rows = modeBits == 2 ? colorRows(n) : pwRows(n);
        for (int r = 0; r < EXTRA_ROWS; r++) {
            int o = b.length + r * PACKET;
            byte[] sync = {0x5A, (byte) 0xA5, (byte) 0xFF, 0x00};
            System.arraycopy(sync, 0, out, o, 4);
            System.arraycopy(sync, 0, out, o + 4, 4);
            out[o + 9] = (byte) (LINES + r);
            System.arraycopy(rows, r * SAMPLES, out, o + 10, SAMPLES);
        }
        return out;
    }

    /** 16 rows, one per table line: the flow velocity (power: its strength) inside the box. */
    byte[] colorRows(int n) {
        byte[] rows = new byte[EXTRA_ROWS * SAMPLES];
        int v = velocity(n);
        for (int r = 0; r < 16; r++) {
            int line = table[r];
            if (!inFlow(line, n)) continue;
            boolean shown = false;
            for (int s = Math.max(VESSEL_TOP, boxStart); s < Math.min(VESSEL_BOTTOM, boxStart + boxSpan); s++) {
                rows[r * SAMPLES + s] = (byte) (power ? Math.min(255, v * 2) : v);
                shown = true;
            }
            if (shown) flowRows.add(line);
        }
        return rows;
    }

    /**
     * 8 spectrum rows of 512 bins (a peak at the gate's velocity when the gate lies in the flowing
     * vessel), then 12288 bytes of audio at a pitch that follows the velocity.
     */
    byte[] pwRows(int n) {
        byte[] rows = new byte[EXTRA_ROWS * SAMPLES];
        boolean inGate = inFlow(gateLine, n) && gateStart < VESSEL_BOTTOM && gateStart + gateLength > VESSEL_TOP;
        int v = inGate ? velocity(n) : 0;
        for (int r = 0; r < 8; r++) {
            for (int bin = 0; bin < SAMPLES; bin++) {
                int d = Math.abs(bin - (256 + v * 2));
                rows[r * SAMPLES + bin] = (byte) (inGate && d < 16 ? 200 - d * 10 : 4);
            }
        }
        for (int k = 0; k < 12288; k++) {
            rows[4096 + k] = (byte) (v == 0 ? 0 : Math.round(100 * Math.sin(k * v / 400.0)));
        }
        return rows;
    }
}
