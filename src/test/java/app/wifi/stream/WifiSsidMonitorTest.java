package app.wifi.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import usb.Scheduler;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class WifiSsidMonitorTest {
    static final int PORT = 52012;

    /** A probe beacon of type 0x80: 55 AA FF 00 header, name at byte 32. */
    static byte[] beacon(String name) {
        byte[] pkt = new byte[56];
        pkt[0] = 0x55;
        pkt[1] = (byte) 0xaa;
        pkt[2] = (byte) 0xff;
        pkt[7] = (byte) 0x80;
        byte[] mac = "00:11:22:33:44".getBytes();
        System.arraycopy(mac, 0, pkt, 16, mac.length);
        byte[] n = name.getBytes();
        System.arraycopy(n, 0, pkt, 32, n.length);
        return pkt;
    }

    /** Starts the monitor and beacons name to it from 127.0.0.1 until it reports or the time is up. */
    static Integer run(String name, String[] allowed, String[] blocked, long millis) throws Exception {
        WifiSsidMonitor.instance = null;
        Scheduler.instance = null;
        WifiSsidMonitor monitor = WifiSsidMonitor.getInstance(RuntimeEnvironment.getApplication());
        monitor.setAllowedSsids(Arrays.asList(allowed));
        monitor.setBlockedSsids(Arrays.asList(blocked));
        LinkedBlockingQueue<Integer> states = new LinkedBlockingQueue<>();
        monitor.setListener(states::add);
        monitor.setPolling(true);
        byte[] pkt = beacon(name);
        long end = System.currentTimeMillis() + millis;
        Integer state = null;
        try (DatagramSocket out = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            while (state == null && System.currentTimeMillis() < end) {
                out.send(new DatagramPacket(pkt, pkt.length, InetAddress.getByName("127.0.0.1"), PORT));
                state = states.poll(100, TimeUnit.MILLISECONDS);
            }
        } finally {
            monitor.setPolling(false);
        }
        return state;
    }

    @After
    public void tearDown() throws Exception {
        if (WifiSsidMonitor.instance != null) {
            WifiSsidMonitor.instance.setPolling(false);
        }
        Thread.sleep(600);
    }

    @Test
    public void beaconOfAnAllowedProbeReportsAllowed() throws Exception {
        Integer state = run("SL-3 0001", new String[]{"SL-3", "SL-5"}, new String[]{"SL-9"}, 8000);
        assertEquals(Integer.valueOf(WifiSsidMonitor.STATE_ALLOWED), state);
    }

    @Test
    public void beaconOfABlockedProbeReportsBlocked() throws Exception {
        Integer state = run("SL-3 0001", new String[]{"SL-3"}, new String[]{"SL-3"}, 8000);
        assertEquals(Integer.valueOf(WifiSsidMonitor.STATE_BLOCKED), state);
    }

    @Test
    public void nameWithoutSpaceReportsNothing() throws Exception {
        assertNull(run("SL3", new String[]{"SL3"}, Collections.<String>emptyList().toArray(new String[0]), 3000));
    }
}
