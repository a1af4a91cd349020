// Stands in for the Wi-Fi ultrasound probe (the B-mode dialect of the ultrasound package's
// DeviceConnection/ScanControl): it announces itself with the UDP beacon on port 52012, streams
// 525-byte line packets on TCP 5002 and takes 5A A5 / 5C C5 commands on TCP 5003, echoing its
// state. Frames are computed from a phantom: faint speckle and one bright reflector that moves
// across the lines. Plain Java, runnable alone:
//     java -cp target/classes standin.ProbeStandIn "SL-3 0001"
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ProbeStandIn {

    public static final int BEACON_PORT = 52012;
    public static final int PORT_IMAGE = 5002;
    public static final int PORT_CONTROL = 5003;

    public static final int LINES = 128;
    public static final int SAMPLES = 512;
    public static final int PACKET = 525;

    /** Image depth in mm at zoom levels 0..3; the reflector lies at a fixed depth below. */
    public static final int[] ZOOM_DEPTHS = {20, 30, 40, 50};
    public static final float REFLECTOR_DEPTH = 12f;

    public final String id;
    public final String host;

    // Probe state, as the 5A A5 command sets it: it starts frozen.
    public volatile boolean running = false;
    public volatile int zoom = 0;
    public volatile int gainCode = 51;
    public volatile int level = 8;
    public volatile int frameCount = 0;

    /** "line,sample" of the reflector in every frame sent. */
    public final Set<String> placed = ConcurrentHashMap.newKeySet();

    volatile boolean alive;
    ServerSocket imageServer, controlServer;
    DatagramSocket beaconSocket;
    final Set<Socket> clients = ConcurrentHashMap.newKeySet();
    /** Every thread it started; stop() joins them. */
    final Set<Thread> threads = ConcurrentHashMap.newKeySet();

    public ProbeStandIn(String id) {
        this(id, "127.0.0.1");
    }

    public ProbeStandIn(String id, String host) {
        this.id = id;
        this.host = host;
    }

    public static void main(String[] args) throws Exception {
        String id = args.length > 0 ? String.join(" ", args) : "SL-3 0001";
        final ProbeStandIn probe = new ProbeStandIn(id);
        probe.start();
        Runtime.getRuntime().addShutdownHook(new Thread(probe::stop));
        System.out.println("probe stand-in " + id + " on " + probe.host + ":" + PORT_IMAGE + "/" + PORT_CONTROL
                + ", beacon to port " + BEACON_PORT + "; Ctrl-C stops it");
        while (probe.alive) {
            Thread.sleep(1000);
        }
    }

    public synchronized void start() throws IOException {
        if (alive) return;
        imageServer = bind(PORT_IMAGE);
        controlServer = bind(PORT_CONTROL);
        beaconSocket = beaconSocket();
        alive = true;
        thread("beacon", this::beaconLoop);
        thread("image-accept", () -> acceptLoop(imageServer, true));
        thread("control-accept", () -> acceptLoop(controlServer, false));
    }

    public synchronized void stop() {
        alive = false;
        running = false;
        close(imageServer);
        close(controlServer);
        if (beaconSocket != null) beaconSocket.close();
        joinThreads();
    }

    /**
     * Ends its threads and waits for them, so its ports are free when stop() returns: a server
     * socket closed while its thread waits in accept() stays bound until that thread is out. A
     * connection is in clients before its threads start, so each is closed before they are joined.
     */
    void joinThreads() {
        while (!threads.isEmpty()) {
            for (Thread t : threads) {
                for (Socket s : clients) close(s);
                t.interrupt();
                try {
                    t.join(5000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                threads.remove(t);
            }
        }
        clients.clear();
    }

    /**
     * The socket the beacon goes out of, on a port the system picks: never the beacon port itself,
     * which would keep the app from listening there.
     */
    static DatagramSocket beaconSocket() throws IOException {
        DatagramSocket socket = new DatagramSocket();
        if (socket.getLocalPort() != BEACON_PORT) return socket;
        DatagramSocket other = beaconSocket();
        socket.close();
        return other;
    }

    /** A port another run still holds is retried for a while. */
    ServerSocket bind(int port) throws IOException {
        for (int i = 0; ; i++) {
            ServerSocket server = new ServerSocket();
            server.setReuseAddress(true);
            try {
                server.bind(new InetSocketAddress(host, port));
                return server;
            } catch (BindException e) {
                server.close();
                if (i >= 100) throw e;
                sleep(100);
            }
        }
    }

    // ---- beacon: 64 bytes, 55 AA FF 00, byte 7 = 0x80, name at 16, id at 32, bytes 0..62 sum to 0

    public byte[] beacon() {
        byte[] b = new byte[64];
        b[0] = 0x55;
        b[1] = (byte) 0xAA;
        b[2] = (byte) 0xFF;
        b[3] = 0x00;
        b[7] = (byte) 0x80;
        String model = id.contains(" ") ? id.substring(0, id.indexOf(' ')) : id;
        put(b, 16, 16, model);
        put(b, 32, 24, id);
        int sum = 0;
        for (int i = 0; i < 63; i++) sum += b[i];
        b[6] = (byte) -sum;
        return b;
    }

    void beaconLoop() {
        while (alive) {
            try {
                byte[] b = beacon();
                beaconSocket.send(new DatagramPacket(b, b.length, InetAddress.getByName("127.0.0.1"), BEACON_PORT));
            } catch (IOException e) {
                if (!alive) return;
            }
            sleep(500);
        }
    }

    // ---- TCP

    void acceptLoop(ServerSocket server, boolean image) {
        while (alive) {
            try {
                final Socket s = server.accept();
                s.setTcpNoDelay(true);
                clients.add(s);
                if (image) {
                    thread("image-drain", () -> drain(s));
                    thread("image-stream", () -> stream(s));
                } else {
                    thread("control-echo", () -> echoLoop(s));
                    thread("control-read", () -> commands(s));
                }
            } catch (IOException e) {
                return;
            }
        }
    }

    /** The app's 00 00 00 00 heartbeats on 5002 are read and ignored. */
    void drain(Socket s) {
        byte[] buf = new byte[1024];
        try {
            InputStream in = s.getInputStream();
            while (alive && in.read(buf) >= 0) { }
        } catch (IOException ignored) {
        }
        close(s);
    }

    /** About ten frames a second while running; nothing while frozen. */
    void stream(Socket s) {
        try {
            OutputStream out = s.getOutputStream();
            while (alive && !s.isClosed()) {
                if (!running) {
                    sleep(20);
                    continue;
                }
                long t0 = System.currentTimeMillis();
                out.write(frame(frameCount++));
                out.flush();
                long left = 100 - (System.currentTimeMillis() - t0);
                if (left > 0) sleep(left);
            }
        } catch (IOException ignored) {
        }
        close(s);
    }

    void commands(Socket s) {
        byte[] buf = new byte[1024];
        byte[] pending = new byte[0];
        try {
            InputStream in = s.getInputStream();
            int n;
            while (alive && (n = in.read(buf)) >= 0) {
                byte[] all = new byte[pending.length + n];
                System.arraycopy(pending, 0, all, 0, pending.length);
                System.arraycopy(buf, 0, all, pending.length, n);
                int i = 0;
                while (i + 4 <= all.length) {
                    int used = command(all, i, s);
                    if (used < 0) break; // a block not yet complete
                    i += used;
                }
                pending = new byte[all.length - i];
                System.arraycopy(all, i, pending, 0, pending.length);
            }
        } catch (IOException ignored) {
        }
        close(s);
    }

    /** Bytes used by the command at i, 1 to skip an unknown byte, -1 when more bytes are needed. */
    int command(byte[] b, int i, Socket s) throws IOException {
        if (b[i] == 0x5A && b[i + 1] == (byte) 0xA5) {
            running = (b[i + 2] & 0x80) != 0;
            zoom = b[i + 2] & 0x03;
            gainCode = b[i + 3] & 0x7F;
            echo(s);
            return 4;
        }
        if (b[i] == 0x5C && b[i + 1] == (byte) 0xC5) {
            level = b[i + 2] & 0xFF;
            return 4;
        }
        return 1;
    }

    /** The state goes back every 200 ms, besides after each command. */
    void echoLoop(Socket s) {
        while (alive && !s.isClosed()) {
            try {
                echo(s);
            } catch (IOException e) {
                break;
            }
            sleep(200);
        }
        close(s);
    }

    void echo(Socket s) throws IOException {
        byte[] e = {0x5A, (byte) 0xA5, (byte) ((running ? 0x80 : 0) | (zoom & 0x03)), (byte) (gainCode & 0x7F)};
        synchronized (s) {
            s.getOutputStream().write(e);
        }
    }

    // ---- phantom

    /** Gain 30..105 from the command's code, as the app maps it. */
    public int gain() {
        return (int) (gainCode / 127.0 * 75.0 + 30.5);
    }

    /** Line of the reflector in frame n: it sweeps across the array and back. */
    public static int reflectorLine(int n) {
        int p = n % (2 * (LINES - 16));
        return 8 + (p < LINES - 16 ? p : 2 * (LINES - 16) - p);
    }

    /** Sample of the reflector: a fixed depth, so a deeper image (higher zoom) puts it nearer the top. */
    public static int reflectorSample(int zoom) {
        return Math.round(REFLECTOR_DEPTH / ZOOM_DEPTHS[zoom] * SAMPLES);
    }

    /** 128 line packets of one frame. */
    public byte[] frame(int n) {
        int rl = reflectorLine(n), rs = reflectorSample(zoom);
        placed.add(rl + "," + rs);
        double scale = gain() / 60.0;
        byte[] out = new byte[LINES * PACKET];
        for (int line = 0; line < LINES; line++) {
            int o = line * PACKET;
            byte[] sync = {0x5A, (byte) 0xA5, (byte) 0xFF, 0x00};
            System.arraycopy(sync, 0, out, o, 4);
            System.arraycopy(sync, 0, out, o + 4, 4);
            out[o + 8] = 0;
            out[o + 9] = (byte) line;
            for (int s = 0; s < SAMPLES; s++) {
                out[o + 10 + s] = (byte) Math.min(255, (int) (phantom(line, s, n, rl, rs) * scale));
            }
        }
        return out;
    }

    /** Echo of the phantom at a line and sample of frame n, before gain, with the reflector at rl, rs. */
    public double phantom(int line, int s, int n, int rl, int rs) {
        // speckle: a fixed pseudo-random pattern whose strength follows the level
        int h = (line * 7919 + s * 104729 + n * 31) * 0x9E3779B1;
        double v = ((h >>> 24) & 0x0F) * level / 8.0;
        double d = Math.hypot((line - rl) * 4.0, s - rs);
        if (d < 12) v = Math.max(v, 200 * (1 - d / 12));
        return v;
    }


    // ---- helpers

    static void put(byte[] b, int at, int len, String s) {
        byte[] a = s.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
        System.arraycopy(a, 0, b, at, Math.min(len, a.length));
    }

    void thread(String name, Runnable r) {
        Thread t = new Thread(r, "probe-standin-" + name);
        t.setDaemon(true);
        threads.add(t);
        t.start();
    }

    static void close(java.io.Closeable c) {
        try {
            if (c != null) c.close();
        } catch (IOException ignored) {
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
        }
    }
}
