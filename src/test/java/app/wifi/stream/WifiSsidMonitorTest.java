package app.wifi.stream;

import static org.junit.Assert.assertEquals;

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

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import standin.Waits;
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

    /** Attaches a USB device with the given ids and product name. */
    static void attach(int vendorId, int productId, String productName) {
        UsbDevice device = ReflectionHelpers.callConstructor(UsbDevice.class,
                ClassParameter.from(String.class, "/dev/bus/usb/001/002"),
                ClassParameter.from(int.class, vendorId), ClassParameter.from(int.class, productId),
                ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0),
                ClassParameter.from(String.class, "maker"), ClassParameter.from(String.class, productName),
                ClassParameter.from(String.class, "1.0"),
                ClassParameter.from(UsbConfiguration[].class, new UsbConfiguration[0]),
                ClassParameter.from(IUsbSerialReader.class, new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "BGC0001";
                    }
                }),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false));
        UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        Shadows.shadowOf(usb).addOrUpdateUsbDevice(device, true);
    }

    /** Starts the monitor with a USB probe task and waits for its report, without beacons. */
    static Integer runUsb(String[] allowed, String[] blocked) throws Exception {
        WifiSsidMonitor.instance = null;
        Scheduler.instance = null;
        Scheduler.Task task = new Scheduler.Task();
        task.type = 1204;
        task.code = 48129;
        Scheduler.getInstance(RuntimeEnvironment.getApplication()).addTask(task);
        WifiSsidMonitor monitor = WifiSsidMonitor.getInstance(RuntimeEnvironment.getApplication());
        monitor.setAllowedSsids(Arrays.asList(allowed));
        monitor.setBlockedSsids(Arrays.asList(blocked));
        LinkedBlockingQueue<Integer> states = new LinkedBlockingQueue<>();
        monitor.setListener(states::add);
        monitor.setPolling(true);
        try {
            return states.poll(5, TimeUnit.SECONDS);
        } finally {
            monitor.setPolling(false);
        }
    }

    @Test
    public void attachedUsbProbeIsCheckedByItsModelName() throws Exception {
        attach(1204, 48129, "SL-3");
        // A probe of a task that neither list names is allowed; a blocked model is blocked.
        assertEquals(Integer.valueOf(WifiSsidMonitor.STATE_ALLOWED), runUsb(new String[0], new String[0]));
        Waits.awaitBeaconPortFree();
        assertEquals(Integer.valueOf(WifiSsidMonitor.STATE_BLOCKED), runUsb(new String[0], new String[]{"SL-3"}));
    }

    @After
    public void tearDown() throws Exception {
        if (WifiSsidMonitor.instance != null) {
            WifiSsidMonitor.instance.setPolling(false);
        }
        // The monitor's listener closes its socket on its way out.
        Waits.awaitBeaconPortFree();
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
    public void nameWithoutSpaceIsCheckedWhole() throws Exception {
        assertEquals(Integer.valueOf(WifiSsidMonitor.STATE_ALLOWED),
                run("SL3", new String[]{"SL3"}, Collections.<String>emptyList().toArray(new String[0]), 8000));
    }
}
