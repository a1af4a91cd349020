package app.probe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.Waits;
import ultrasound.DeviceConnection;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class WifiScannerTest {
    static final List<String> DEVICE_LIST = Arrays.asList("SH-2R", "SL-6C");

    WifiScanner scanner;

    /** A 0x80 beacon: 55 AA FF 00, the id at byte 32, byte 6 balancing bytes 0..62 to a zero sum. */
    static byte[] beacon(String id) {
        byte[] pkt = new byte[64];
        pkt[0] = 0x55;
        pkt[1] = (byte) 0xAA;
        pkt[2] = (byte) 0xFF;
        pkt[7] = (byte) 0x80;
        byte[] name = id.getBytes();
        System.arraycopy(name, 0, pkt, 32, name.length);
        int sum = 0;
        for (int i = 0; i < 63; i++) sum += pkt[i] & 0xFF;
        pkt[6] = (byte) -sum;
        return pkt;
    }

    /** Beacons id to port 52012 and asks the scanner, as PrinterManager's refresh does, until it has heard it. */
    DeviceDescriptor scan(String id) throws Exception {
        byte[] pkt = beacon(id);
        long end = System.currentTimeMillis() + 10000;
        DeviceDescriptor found = DeviceDescriptor.NONE;
        try (DatagramSocket out = new DatagramSocket()) {
            while (System.currentTimeMillis() < end) {
                found = scanner.createChannel(DEVICE_LIST, DeviceDescriptor.NONE, false, false);
                if (id.equals(scanner.deviceId)) {
                    return found;
                }
                out.send(new DatagramPacket(pkt, pkt.length, InetAddress.getByName("127.0.0.1"), 52012));
                Thread.sleep(200);
            }
        }
        throw new AssertionError("no beacon heard: " + id);
    }

    @Test
    public void beaconOfAListedModelGivesItsDescriptorAtTheProbeAddress() throws Exception {
        DeviceConnection.HOST = "127.0.0.1";
        UdpReceiver.instance = null;
        scanner = new WifiScanner(RuntimeEnvironment.getApplication());

        DeviceDescriptor found = scan("SH-2R 0001");
        assertEquals("SH-2R 0001", found.getModel());
        assertEquals("127.0.0.1", found.getAddress());

        assertSame(DeviceDescriptor.NONE, scan("XX-9 0002"));
    }

    @After
    public void tearDown() throws Exception {
        if (scanner != null) scanner.close();
        UdpReceiver.instance = null;
        // The receive thread closes its socket on its way out.
        Waits.awaitBeaconPortFree();
    }
}
