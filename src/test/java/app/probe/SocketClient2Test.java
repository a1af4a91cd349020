package app.probe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import ultrasound.DeviceConnection;

public class SocketClient2Test {
    static final byte[] HEARTBEAT = {0x5A, (byte) 0xA5, 0x00, 0x10};

    @Test
    public void heartbeatsGoToTheProbeAndWhatItSendsGoesToTheSession() throws Exception {
        DeviceConnection.HOST = "127.0.0.1";
        talkToProbe(new SocketClient2());
    }

    /** SocketConnection3, the other TCP transport, over SocketClient. */
    @Test
    public void socketConnection3DoesTheSame() throws Exception {
        DeviceConnection.HOST = "127.0.0.1";
        talkToProbe(new SocketConnection3());
    }

    /** The transport, pointed at the probe address, connects to a probe on 52001 and carries bytes both ways. */
    static void talkToProbe(Source client) throws Exception {
        LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();
        LinkedBlockingQueue<byte[]> received = new LinkedBlockingQueue<>();
        try (ServerSocket probe = new ServerSocket(52001, 1, InetAddress.getByName("127.0.0.1"))) {
            probe.setSoTimeout(5000);
            // What PrinterManager does: its callback, then open.
            client.setCallback(new Source.Callback() {
                @Override
                public void onConnected() {
                    events.add("connected");
                }

                @Override
                public void onDisconnected() {
                    events.add("disconnected");
                }
            });
            client.open(3000);
            try (Socket link = probe.accept()) {
                assertTrue("connected", "connected".equals(events.poll(5, TimeUnit.SECONDS)));
                // What the session does once connected: it provides the bytes and starts the heartbeat.
                client.setDataProvider(new Source.DataProvider() {
                    @Override
                    public byte[] getBytes(String command) {
                        return Source.Command.HEART_BEAT.toString().equals(command) ? HEARTBEAT : null;
                    }

                    @Override
                    public void onUpdate(Map<String, Object> data) {
                        received.add((byte[]) data.get("socket"));
                    }
                });
                client.startHeartbeat();

                // The probe streams, as it does once live: a frame every 50 ms.
                byte[] frame = {1, 2, 3, 4, 5};
                OutputStream out = link.getOutputStream();
                Thread stream = new Thread(() -> {
                    try {
                        while (!link.isClosed()) {
                            out.write(frame);
                            out.flush();
                            Thread.sleep(50);
                        }
                    } catch (Exception e) {
                        // the link closed
                    }
                });
                stream.start();

                link.setSoTimeout(5000);
                InputStream in = link.getInputStream();
                byte[] two = new byte[2 * HEARTBEAT.length];
                for (int n = 0; n < two.length; ) {
                    int r = in.read(two, n, two.length - n);
                    assertTrue("heartbeat", r > 0);
                    n += r;
                }
                assertArrayEquals(HEARTBEAT, Arrays.copyOfRange(two, 0, 4));
                assertArrayEquals(HEARTBEAT, Arrays.copyOfRange(two, 4, 8));
                byte[] first = received.poll(5, TimeUnit.SECONDS);
                assertArrayEquals(frame, Arrays.copyOf(first, frame.length));
            }
        } finally {
            client.stop();
        }
    }
}
