package app.probe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import app.dsc.BData;
import app.dsc.Message2;
import com.calnozo.wirelessusg4.AppConfig;
import standin.ParamProbeStandIn;
import standin.UsbProbeFeed;
import standin.Waits;
import ultrasound.DeviceConnection;
import usb.Scheduler;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = PrinterManagerTest.FedUsbConnection.class)
public class PrinterManagerTest {

    /** Robolectric's connection answers no transfer: this one hands them to the feed. */
    @Implements(UsbDeviceConnection.class)
    public static class FedUsbConnection extends ShadowUsbDeviceConnection {
        public static volatile UsbProbeFeed feed;

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            return bulkTransfer(endpoint, buffer, 0, length, timeout);
        }

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
            UsbProbeFeed in = feed;
            if (in == null) return length;
            return endpoint.getDirection() == UsbConstants.USB_DIR_IN ? in.read(buffer, offset, length, timeout)
                    : in.write(buffer, offset, length);
        }

        @Implementation
        protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
            UsbProbeFeed in = feed;
            return in != null ? in.control(request, value, buffer, length) : super.controlTransfer(requestType, request, value, index, buffer, length, timeout);
        }
    }

    /** What MainActivity's DeviceListener hears. */
    static class Events implements PrinterManager.Listener {
        final LinkedBlockingQueue<DefaultSensor> connections = new LinkedBlockingQueue<>();
        final LinkedBlockingQueue<DeviceDescriptor> statuses = new LinkedBlockingQueue<>();
        final LinkedBlockingQueue<Message2> frames = new LinkedBlockingQueue<>();

        @Override
        public void onDevices(List<String> addresses) {
        }

        @Override
        public void onEnabled(boolean b) {
        }

        @Override
        public void onConnection(boolean b, DefaultSensor state) {
            if (b) connections.add(state);
        }

        @Override
        public void onStatus(DeviceDescriptor status) {
            statuses.add(status);
        }

        @Override
        public void onNotice(Map<String, Object> params) {
        }

        @Override
        public void onRawImage(Message2 msg) {
            frames.add(msg);
        }
    }

    final Application app = RuntimeEnvironment.getApplication();
    final Events events = new Events();
    ExecutorService executor;
    PrinterManager manager;
    ParamProbeStandIn wifiProbe;

    @Before
    public void setUp() throws Exception {
        DeviceConnection.HOST = "127.0.0.1";
        UdpReceiver.instance = null;
        PrinterManager.instance = null;
        Scheduler.instance = null;
        // The USB probes the app looks for, as MainActivity registers them.
        Scheduler.Task task = new Scheduler.Task();
        task.type = 0x04B4;
        task.code = 0xBC0C;
        Scheduler.getInstance(app).addTask(task);
        executor = Executors.newCachedThreadPool();
        PrinterManager.setExecutor(executor);
        manager = PrinterManager.getInstance(app);
        manager.addListener(events);
        wifiProbe = new ParamProbeStandIn("SH-2R 0001");
        wifiProbe.start();
    }

    @After
    public void tearDown() throws Exception {
        manager.stopPolling();
        manager.onDisconnected();
        executor.shutdown();
        executor.awaitTermination(5, TimeUnit.SECONDS);
        wifiProbe.stop();
        if (manager.scanner != null) manager.scanner.close();
        UdpReceiver.instance = null;
        FedUsbConnection.feed = null;
        // The receive thread frees the beacon port on its way out.
        Waits.awaitBeaconPortFree();
    }

    @Test
    public void aListedWifiProbeIsFoundByItsBeaconAndStreams() throws Exception {
        manager.startPolling(AppConfig.DEVICE_LIST);

        DefaultSensor session = events.connections.poll(20, TimeUnit.SECONDS);
        assertNotNull("connected", session);
        assertEquals("SH-2R 0001", manager.getStatus().getModel());
        ProbeBase device = ((ProbeSession) session).getProbe();
        assertTrue(device instanceof WhpModelDevice);
        assertEquals("127.0.0.1", device.address);

        // The app puts the probe live; frames come with the B image.
        ((Properties.LiveProperty) session.getProperty(DeviceBase.SystemItem.LIVE.toString())).setEnabled(true);
        Message2 frame = events.frames.poll(10, TimeUnit.SECONDS);
        assertNotNull("a frame", frame);
        assertNotNull(frame.data.get("b_data"));
        assertEquals("SH-2R", frame.probeModel);
    }

    @Test
    public void aBeaconOfAModelOutsideTheListConnectsNothing() throws Exception {
        manager.startPolling(new String[]{"SL-3H", "US-1C"});

        long end = System.currentTimeMillis() + 20000;
        while (manager.scanner == null || !"SH-2R 0001".equals(((WifiScanner) manager.scanner).deviceId)) {
            assertTrue("beacon heard", System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
        // The refreshes after it was heard find no device of the list.
        events.statuses.clear();
        for (int i = 0; i < 2; i++) {
            assertSame(DeviceDescriptor.NONE, events.statuses.poll(5, TimeUnit.SECONDS));
        }
        assertNull(events.connections.poll(1, TimeUnit.SECONDS));
        assertFalse(manager.isConnected());
    }

    @Test
    public void anAttachedUsbProbeIsPreferredOverWifiAndStreamsThroughUsbDataConnection() throws Exception {
        UsbProbeFeed feed = new UsbProbeFeed("US-1C 0001");
        FedUsbConnection.feed = feed;
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(usbProbe(0x04B4, 0xBC0C, "US-1C"), true);

        manager.startPolling(AppConfig.DEVICE_LIST);

        DefaultSensor session = events.connections.poll(20, TimeUnit.SECONDS);
        assertNotNull("connected", session);
        assertTrue(((ProbeSession) session).getProbe() instanceof UsbDevice2);
        assertTrue(manager.getStatus().getModel().startsWith("US-1C "));
        assertTrue(((InputSource) manager.session).input instanceof UsbDataConnection);

        // The app puts the probe live; frames come with the B image.
        ((Properties.LiveProperty) session.getProperty(DeviceBase.SystemItem.LIVE.toString())).setEnabled(true);
        Message2 frame = events.frames.poll(10, TimeUnit.SECONDS);
        assertNotNull("a frame", frame);
        BData b = (BData) frame.data.get("b_data");
        assertEquals(UsbProbeFeed.LINES * UsbProbeFeed.SAMPLES, b.image.length);
        // Each frame is the feed's: its reflector's line and sample hold the brightest sample.
        int peak = 0;
        for (int i = 0; i < b.image.length; i++) {
            if ((b.image[i] & 0xFF) > (b.image[peak] & 0xFF)) peak = i;
        }
        assertTrue(feed.placed.contains(peak / UsbProbeFeed.SAMPLES + "," + peak % UsbProbeFeed.SAMPLES));
    }

    @Test
    public void everyModelOfBothTablesBuildsItsDevice() {
        PrinterFactory factory = PrinterFactory.getInstance();
        int wifi = 0, usb = 0;
        for (String model : AppConfig.DEVICE_LIST) {
            ProbeBase device = factory.createDevice(DeviceDescriptor.ofNetwork(model + " 0001", "UDP", "WIFI_AP", model));
            ProbeBase alt = factory.createAltDevice(DeviceDescriptor.create(model + " 0001", "USB", "USB", model));
            assertTrue(model, device != ProbeBase.UNKNOWN || alt != ProbeBase.UNKNOWN);
            for (ProbeBase built : new ProbeBase[]{device, alt}) {
                if (built == ProbeBase.UNKNOWN) continue;
                assertTrue(model, built.getBeamCount() > 0);
                assertNotNull(model, built.getBeam(0).getDefaultPreset().pipeline);
                assertNotNull(model, built.buildPipeline());
            }
            if (device != ProbeBase.UNKNOWN) {
                wifi++;
                assertEquals("127.0.0.1", device.address);
            }
            if (alt != ProbeBase.UNKNOWN) usb++;
        }
        assertEquals(46, wifi);
        assertEquals(21, usb);
        assertNotSame(ProbeBase.UNKNOWN, factory.createDevice(DeviceDescriptor.ofNetwork("SH-2R 0001", "UDP", "WIFI_AP", "SH-2R")));
        assertSame(ProbeBase.UNKNOWN, factory.createDevice(DeviceDescriptor.ofNetwork("XX-9 0001", "UDP", "WIFI_AP", "XX-9")));
    }

    @Test
    public void aUsbTransportStopsOnceThoughItsLinkAndItsListenerStopItAgain() {
        InputSource transport = new InputSource();
        transport.setTable(new PrinterModel());
        int[] disconnects = {0};
        transport.setCallback(new Source.Callback() {
            @Override
            public void onConnected() {
            }

            @Override
            public void onDisconnected() {
                // As PrinterManager does on this news: it stops the transport it holds.
                disconnects[0]++;
                transport.stop();
            }
        });
        // The close runs the link's stop, which stops the session again.
        transport.stop();
        assertEquals(1, disconnects[0]);
        assertTrue(transport.isStopped());
    }

    /** A probe on the bus: one interface, bulk out at endpoint 0 and bulk in at endpoint 2. */
    public static UsbDevice usbProbe(int vendor, int product, String name) {
        UsbInterface iface = new UsbInterface(0, 0, "probe", 0xFF, 0, 0);
        iface.setEndpoints(new Parcelable[]{
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                new UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)});
        UsbConfiguration config = new UsbConfiguration(1, "probe", 0, 100);
        config.setInterfaces(new Parcelable[]{iface});
        return new UsbDevice.Builder("/dev/bus/usb/001/004", vendor, product, 0xFF, 0, 0, "maker", name, "1.0",
                new UsbConfiguration[]{config}, "USB0000001", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "USB0000001";
                    }
                });
    }
}
