// Stands in for the Wi-Fi probe of the app.probe package's ParamPacketBuilder dialect (the devices
// whose transport is DefaultContext, such as SH-2R): it announces itself with ProbeStandIn's UDP
// beacon on port 52012 and talks on one TCP port, 52001. It takes 5A A5 b2 b3 (live bit 7, mode
// bits 2-3, zoom, gain in b3 bits 0-6), the 5F F5 imaging, 5E E5 VGAIN, 58 85 colour and 59 95 PW
// blocks (16 bytes whose sum is 0; others are ignored) and 5C C5 ch 00 (Wi-Fi channel). It sends 525-byte blocks as the
// app's BuilderFactoryB reads them: a status block (5A A5 b2 b3: live bit 7, transducer 1 in bits
// 4-6, zoom in bits 0-1; gain; the Wi-Fi channel in its byte 13) before each frame and every 200 ms
// while frozen, and about ten frames a second while live: 256 lines of 512 samples in B/M (128 lines
// and 32 extra rows in the other modes) computed from ProbeStandIn's phantom, the gain scaling their
// brightness and the zoom the reflector's depth. A model's B line count is bLines (dopplerLines in the Doppler modes); DW-C1S,
// SS-6H and US-1H send the 5A A5 command as 8 bytes with the zoom in byte 4, and XR-8C's status has
// its transducer's code in byte 4. In colour, power and PW the extra rows come from
// ColorProbeStandIn's flowing vessel: velocities (colour) or power over the colour box, or the PW
// gate's IQ samples and audio.
// Plain Java, runnable alone:
//     java -cp target/standin standin.ParamProbeStandIn "SH-2R 0001"
package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

public class ParamProbeStandIn extends ProbeStandIn {

    public static final int PORT = 52001;
    public static final int BLOCK = 525;
    public static final int TYPE_STATUS = 0x00, TYPE_LINE = 0x10, TYPE_END = 0x11;
    public static final int B_LINES = 256, EXTRA_ROWS = 32;
    /** Models whose 5A A5 command is 8 bytes long, the zoom (0 to 7) in its byte 4. */
    public static final List<String> WIDE_COMMAND = Arrays.asList("DW-C1S", "SS-6H", "US-1H");
    /** Models whose status carries the transducer's code (1 the first) in its byte 4. */
    public static final List<String> CODED_STATUS = Arrays.asList("XR-8C");

    // State the commands set, besides ProbeStandIn's running, zoom, gainCode (the gain) and level.
    public volatile int modeBits = 0;
    public volatile int dynamicRange = 0, focus = 0, biopsy = 0;
    public volatile boolean compound = false, harmonic = false;
    public final int[] vgain = new int[8];
    /** The lines of a B or M frame, the probe's own count (the device's mode table has the same). */
    public volatile int bLines = B_LINES;
    public final boolean wideCommand, codedStatus;
    public volatile int badBlocks = 0;
    /** Packets taken whole, in the dialects of head FF 00 packets (P-B's 55 AA, P-C's 5A A5). */
    public volatile int packets = 0;
    /** From the 58 85 block: the colour box (samples top..bottom, lines first..last), power or colour, gain. */
    public volatile int boxTop = 192, boxBottom = 320, boxFirst = 48, boxLast = 79, colorGain = 50, colorBlocks = 0;
    public volatile boolean power = false;
    /** From the 59 95 block: the PW gate's line, first sample and length. */
    public volatile int gateLine = 64, gateStart = 256, gateLength = 16, pwBlocks = 0;
    /** Velocity of the flow in the PW gate, for every PW frame sent; 0 when the gate misses it. */
    public final Set<Integer> gateVelocities = ConcurrentHashMap.newKeySet();
    /** Pulses sent so far: the PW IQ samples keep their phase from frame to frame. */
    public long pulses;

    /** The lines of a frame in the Doppler modes, before their extra rows. */
    public volatile int dopplerLines = LINES;

    ServerSocket server;

    public ParamProbeStandIn(String id) {
        super(id);
        gainCode = 50;
        String model = id.split(" ")[0];
        wideCommand = WIDE_COMMAND.contains(model);
        codedStatus = CODED_STATUS.contains(model);
    }

    public static void main(String[] args) throws Exception {
        serve(args, "SH-2R 0001", ParamProbeStandIn::new);
    }

    /**
     * Runs the stand-in of the id the arguments make (or of the given one) until the process is
     * stopped: the main of each stand-in of the app.probe stack.
     */
    static void serve(String[] args, String orElse, Function<String, ParamProbeStandIn> make) throws Exception {
        String id = args.length > 0 ? String.join(" ", args) : orElse;
        final ParamProbeStandIn probe = make.apply(id);
        probe.start();
        Runtime.getRuntime().addShutdownHook(new Thread(probe::stop));
        System.out.println("probe stand-in " + id + " on " + probe.host + ":" + PORT + ", beacon to port "
                + BEACON_PORT + "; Ctrl-C stops it");
        while (probe.alive) {
            Thread.sleep(1000);
        }
    }

    @Override
    public synchronized void start() throws IOException {
        if (alive) return;
        server = bind(PORT);
        beaconSocket = beaconSocket();
        alive = true;
        thread("beacon", this::beaconLoop);
        thread("accept", () -> {
            while (alive) {
                try {
                    final Socket s = server.accept();
                    s.setTcpNoDelay(true);
                    clients.add(s);
                    thread("read", () -> commands(s));
                    thread("stream", () -> stream(s));
                } catch (IOException e) {
                    return;
                }
            }
        });
    }

    @Override
    public synchronized void stop() {
        close(server);
        super.stop();
    }

    /** A frame about every 100 ms while live, a status block every 200 ms while frozen. */
    @Override
    void stream(Socket s) {
        try {
            OutputStream out = s.getOutputStream();
            while (alive && !s.isClosed()) {
                long t0 = System.currentTimeMillis();
                boolean sent;
                synchronized (s) {
                    // Checked under the lock that the command's echo takes: no frame follows a frozen status.
                    sent = running;
                    out.write(sent ? frame(frameCount++) : status());
                }
                long left = (sent ? 100 : 200) - (System.currentTimeMillis() - t0);
                if (left > 0) sleep(left);
            }
        } catch (IOException ignored) {
        }
        close(s);
    }

    /** Bytes used by the command at i, 1 to skip an unknown byte, -1 when more bytes are needed. */
    @Override
    int command(byte[] b, int i, Socket s) throws IOException {
        int h0 = b[i] & 0xFF, h1 = b[i + 1] & 0xFF;
        if (h0 == 0x5A && h1 == 0xA5) {
            if (wideCommand && b.length - i < 8) return -1;
            running = (b[i + 2] & 0x80) != 0;
            modeBits = (b[i + 2] >> 2) & 0x03;
            zoom = wideCommand ? b[i + 4] & 0x07 : b[i + 2] & 0x03;
            gainCode = b[i + 3] & 0x7F;
            echo(s);
            return wideCommand ? 8 : 4;
        }
        if (h0 == 0x5C && h1 == 0xC5) {
            level = b[i + 2] & 0xFF;
            return 4;
        }
        if ((h0 == 0x5F && h1 == 0xF5) || (h0 == 0x5E && h1 == 0xE5) || (h0 == 0x58 && h1 == 0x85) || (h0 == 0x59 && h1 == 0x95)) {
            if (b.length - i < 16) return -1;
            if (!ColorProbeStandIn.checksumOk(b, i)) {
                badBlocks++;
            } else if (h0 == 0x58) {
                // Depth start and span in half samples; lines from lowest to highest.
                boxTop = (b[i + 4] & 0xFF) * 2;
                boxBottom = boxTop + (b[i + 5] & 0xFF) * 2;
                power = b[i + 8] == 1;
                colorGain = b[i + 9] & 0xFF;
                boxFirst = b[i + 12] & 0xFF;
                boxLast = b[i + 13] & 0xFF;
                colorBlocks++;
            } else if (h0 == 0x59) {
                gateLine = b[i + 4] & 0xFF;
                gateLength = (b[i + 6] & 0xFF) * 2;
                gateStart = (b[i + 7] & 0xFF) * 2;
                pwBlocks++;
            } else if (h0 == 0x5F) {
                biopsy = b[i + 5] & 0xFF;
                dynamicRange = b[i + 6] & 0xFF;
                compound = b[i + 8] == 1;
                harmonic = b[i + 10] == 1;
                focus = b[i + 11] & 0xFF;
            } else {
                for (int k = 0; k < 8; k++) vgain[k] = b[i + 4 + k] & 0xFF;
            }
            return 16;
        }
        return 1;
    }

    /**
     * The length of the packet at i of the dialects whose packets are the head h0 h1, FF 00, the
     * length at byte 4 (at 4-5 where wide) and a checksum that makes all bytes sum to 0; 1 to skip a
     * byte that starts none, -1 when more bytes are needed.
     */
    static int packetLength(byte[] b, int i, int h0, int h1, boolean wide) {
        if (b[i] != (byte) h0 || b[i + 1] != (byte) h1) return 1;
        if (b.length - i < 8) return -1;
        int length = wide ? (b[i + 4] & 0xFF) << 8 | b[i + 5] & 0xFF : b[i + 4] & 0xFF;
        if (b[i + 2] != (byte) 0xFF || b[i + 3] != 0 || length < 8) return 1;
        return b.length - i < length ? -1 : length;
    }

    /** Whether the whole packet at i sums to 0 and is taken (counted in packets; one that does not, in badBlocks). */
    boolean taken(byte[] b, int i, int length) {
        int sum = 0;
        for (int k = 0; k < length; k++) sum += b[i + k];
        if ((sum & 0xFF) != 0) {
            badBlocks++;
            return false;
        }
        packets++;
        return true;
    }

    @Override
    void echo(Socket s) throws IOException {
        synchronized (s) {
            s.getOutputStream().write(status());
        }
    }

    /**
     * The status block: 5A A5, live | transducer 1 | zoom, gain; the transducer's code after them for the models that
     * send it, then the Wi-Fi channel (level, which 5C C5 sets).
     */
    public byte[] status() {
        byte[] b = block(TYPE_STATUS, 0);
        b[8] = 0x5A;
        b[9] = (byte) 0xA5;
        b[10] = (byte) ((running ? 0x80 : 0) | 0x10 | (zoom & 0x07));
        b[11] = (byte) (gainCode & 0x7F);
        if (codedStatus) b[12] = 1;
        b[13] = (byte) level;
        return b;
    }

    /** Status, lines and end of frame n. The reflector's "line,sample" goes to placed, its line in B lines. */
    @Override
    public byte[] frame(int n) {
        int rl = reflectorLine(n), rs = depthSample(zoom);
        boolean wide = modeBits == 0;
        int bl = wide ? bLines : dopplerLines;
        int lines = wide ? bl : bl + EXTRA_ROWS;
        // B/M lines spread the phantom's lines over the probe's count: the reflector is on the first of its lines.
        placed.add((rl * bl + LINES - 1) / LINES + "," + rs);
        double scale = gainCode / 50.0;
        byte[] out = new byte[(lines + 2) * BLOCK];
        System.arraycopy(status(), 0, out, 0, BLOCK);
        byte[] extra = modeBits == 3 ? pwRows(n) : modeBits == 2 ? colorRows(n) : null;
        for (int line = 0; line < lines; line++) {
            byte[] b = block(TYPE_LINE, line);
            // The B lines spread over the phantom's lines (SH-2R's B/M lines are twice as dense).
            for (int s = 0; line < bl && s < SAMPLES; s++) {
                b[10 + s] = (byte) Math.min(255, (int) (phantom(line * LINES / bl, s, n, rl, rs) * scale));
            }
            if (line >= bl && extra != null) {
                System.arraycopy(extra, (line - bl) * SAMPLES, b, 10, SAMPLES);
            }
            System.arraycopy(b, 0, out, (line + 1) * BLOCK, BLOCK);
        }
        System.arraycopy(block(TYPE_END, lines), 0, out, (lines + 1) * BLOCK, BLOCK);
        return out;
    }

    /**
     * The colour box's rows, one for each of its lines from the first (64 at most), 256 half
     * samples each: where the box holds the vessel's flowing segment, its velocity (colour) or its
     * power, which the colour gain scales (power); 0 elsewhere.
     */
    public byte[] colorRows(int n) {
        byte[] rows = new byte[EXTRA_ROWS * SAMPLES];
        int v = ColorProbeStandIn.velocity(n);
        for (int r = 0; r < 64 && boxFirst + r <= boxLast; r++) {
            if (!ColorProbeStandIn.inFlow(boxFirst + r, n)) continue;
            for (int c = 0; c < 256; c++) {
                int s = 2 * c;
                if (s >= boxTop && s <= boxBottom && s >= ColorProbeStandIn.VESSEL_TOP && s < ColorProbeStandIn.VESSEL_BOTTOM) {
                    rows[r * 256 + c] = (byte) (power ? Math.min(255, 2 * v * colorGain / 50) : v);
                }
            }
        }
        return rows;
    }

    /**
     * 8 lines of 256 pulses at the PW gate, each a signed I and Q byte: a tone whose frequency
     * follows the flow's velocity (velocity / 4 of 128 FFT bins) while the gate holds the flowing
     * vessel, silence otherwise; then 12288 bytes of audio at a pitch that follows it.
     */
    public byte[] pwRows(int n) {
        byte[] rows = new byte[EXTRA_ROWS * SAMPLES];
        boolean inGate = ColorProbeStandIn.inFlow(gateLine, n) && gateStart < ColorProbeStandIn.VESSEL_BOTTOM
                && gateStart + gateLength > ColorProbeStandIn.VESSEL_TOP;
        int v = inGate ? ColorProbeStandIn.velocity(n) : 0;
        gateVelocities.add(v);
        for (int p = 0; p < 2048; p++, pulses++) {
            double phase = 2 * Math.PI * (v / 4) * pulses / 128;
            rows[2 * p] = (byte) Math.round(v == 0 ? 0 : 100 * Math.cos(phase));
            rows[2 * p + 1] = (byte) Math.round(v == 0 ? 0 : 100 * Math.sin(phase));
        }
        for (int k = 0; k < 12288; k++) {
            rows[4096 + k] = (byte) (v == 0 ? 0 : Math.round(100 * Math.sin(k * v / 400.0)));
        }
        return rows;
    }

    /** The reflector's sample at a zoom level, 0 to 7: the image is 20 mm deep at 0 and 10 mm more at each level. */
    public static int depthSample(int zoom) {
        return Math.round(REFLECTOR_DEPTH / (20 + 10 * zoom) * SAMPLES);
    }

    /** A block: sync 5A A5 FF 00, size 525, type, and a 16-bit index (line, or line count) at 8. */
    public static byte[] block(int type, int index) {
        byte[] b = new byte[BLOCK];
        b[0] = 0x5A;
        b[1] = (byte) 0xA5;
        b[2] = (byte) 0xFF;
        b[4] = (byte) (BLOCK >> 8);
        b[5] = (byte) BLOCK;
        b[7] = (byte) type;
        b[8] = (byte) (index >> 8);
        b[9] = (byte) index;
        return b;
    }
}
