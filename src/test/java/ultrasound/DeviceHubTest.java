package ultrasound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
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

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import app.dsc.BData;
import app.dsc.Message2;
import standin.ProbeStandIn;
import standin.Waits;
import usb.Scheduler;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DeviceHubTest {

    /** Records what the hub hands its handlers. */
    static class Recorder extends BaseTask {
        final List<ProbeSettings> devices = new CopyOnWriteArrayList<>();
        final List<Boolean> connections = new CopyOnWriteArrayList<>();
        final List<Message2> frames = new CopyOnWriteArrayList<>();

        @Override
        public void onDeviceChanged(ProbeSettings probe) {
            devices.add(probe);
        }

        @Override
        public void onConnectionChanged(boolean connected) {
            connections.add(connected);
        }

        @Override
        public void onDataReceived(Message2 message) {
            frames.add(message);
        }
    }

    DeviceHub hub;
    ProbeStandIn standIn;

    static void waitFor(String what, BooleanSupplier condition) {
        Waits.until(what, 15000, condition);
    }

    @After
    public void tearDown() {
        if (hub != null) {
            hub.shutdown();
            if (hub == DeviceHub.instance) hub.release();
        }
        if (standIn != null) standIn.stop();
        Waits.awaitBeaconPortFree();
    }

    @Test
    public void slThreeAnnouncedOnLoopbackIsPickedConnectedAndStreams() throws Exception {
        DeviceConnection.HOST = "127.0.0.1";
        // The hub listens for the beacon on 52012; wait out another listener still holding it.
        waitFor("port 52012 free", Waits::beaconPortFree);
        standIn = new ProbeStandIn("SL-3 0001");
        standIn.start();
        hub = DeviceHub.getInstance(RuntimeEnvironment.getApplication());
        hub.setModelLists(new String[]{"SL-3"}, null);
        Recorder task = new Recorder();
        hub.addHandler(task);
        hub.setWorkersEnabled(true);

        // The watcher finds the beacon's id within a few seconds, and the session opens the link.
        waitFor("device", () -> !task.devices.isEmpty());
        assertTrue(task.devices.get(0) instanceof WhpDevice);
        assertTrue(hub.getSession() instanceof ScanControl);
        waitFor("link up", () -> task.connections.contains(true));
        // The probe comes up frozen; unfreezing starts the frames.
        ((ScanControl) hub.getSession()).setActive(true);
        waitFor("frames", () -> task.frames.size() >= 2);
        BData b = (BData) task.frames.get(1).data.get("b_data");
        assertEquals(128 * 512, b.image.length);
        assertEquals(1, task.devices.size());
    }

    @Test
    public void onlyAllowedModelsFollowedByASpaceAreBuilt() {
        hub = new DeviceHub(RuntimeEnvironment.getApplication());
        assertNull("no list yet", hub.parseDevice("SL-3 0001"));
        hub.setModelLists(new String[]{"SL-3"}, null);
        assertTrue(hub.parseDevice("SL-3 0001") instanceof WhpDevice);
        assertNull("not allowed", hub.parseDevice("SL-2 0001"));
        assertNull("no space", hub.parseDevice("SL-3"));
        assertNull("no space", hub.parseDevice("SL-30001"));
    }

    @Test
    public void parseDeviceBuildsTheDescriptorOfEachFamily() {
        hub = new DeviceHub(RuntimeEnvironment.getApplication());
        hub.setSupportedModels(new String[]{"SL-1", "SS-2", "SU-3", "SF-1A", "HD-2", "SV-1", "SX-3C",
                "SX-2CS", "SX-1CT", "SX-7L", "SX-8CX", "KX-1C", "UX-1C", "UX-8T", "MX9", "DW-L1"});
        Object[][] cases = {
                {"SL-1 0001", Sl1Probe.class, WhpDevice.class},
                {"SS-2 0001", Ss2Probe.class, SectorScanPreset.class},
                {"SU-3 0001", Su3Probe.class, ScannerDevice.class},
                {"SF-1A 0001", Sf1aProbe.class, WfpConfig.class},
                {"HD-2 0001", RemoteConvexProbe.class, WspProbe.class},
                {"SV-1 0001", Sv1Probe.class, WhpDevice.class},
                {"SX-3C 0001", Sx3cProbe.class, SxCProbe.class},
                {"SX-2CS 0001", Sx2csProbe.class, SxSProbe.class},
                {"SX-1CT 0001", Sx1ctProbe.class, ProbeSx8Config.class},
                {"SX-7L 0001", SxSevenLProbe.class, ProbeSx7Config.class},
                {"SX-8CX 0001", SxProbe.class, SwitchableProbe.class},
                {"KX-1C 0001", Kx1cProbe.class, KxProbe.class},
                {"UX-1C 0001", UxProbe.class, SwitchableProbe.class},
                {"UX-8T 0001", DualSubProbe.class, DualChannelDevice.class},
                {"MX9 0001", Mx9Probe.class, MX6Device.class},
                {"DW-L1 0001", Dwl1Probe.class, CameraState.class},
        };
        for (Object[] c : cases) {
            ProbeSettings p = hub.parseDevice((String) c[0]);
            assertEquals((String) c[0], c[1], p.getClass());
            assertTrue((String) c[0], ((Class<?>) c[2]).isInstance(p));
            if (p instanceof SwitchableProbe) {
                // the two sub-probes are built and one is selected
                SwitchableProbe s = (SwitchableProbe) p;
                assertNotNull((String) c[0], s.probeA);
                assertNotNull((String) c[0], s.probeB);
                assertNotNull((String) c[0], s.activeProbe);
            }
        }
    }

    @Test
    public void usbIdsBuildTheUsbProbeWhoseSessionRunsTheEncoder() {
        hub = DeviceHub.getInstance(RuntimeEnvironment.getApplication());
        hub.setSupportedModels(new String[]{"UL-1C", "UX-1C"});
        assertNull("unknown ids", hub.findDeviceByUsbIds(0x04B4, 0x1234));
        ProbeSettings unit = hub.findDeviceByUsbIds(0x04B4, 0xBC01);
        assertTrue(unit instanceof Ul1cUnit);
        assertTrue(unit instanceof DefaultModeProbe);
        assertTrue(hub.findDeviceByUsbIds(0x04B4, 0xBC1C) instanceof UxDevice);

        // Without a device attached the link stays stopped, but the session is the USB one.
        assertTrue(hub.applyDevice(unit));
        assertTrue(hub.getSession() instanceof ModeSwitchProbe);
        TransmitController session = (TransmitController) hub.getSession();
        assertNotNull(session.encoder);
        assertFalse(session.encoder.isRunning());
    }

    /**
     * A UL-1C attached over USB: Robolectric's UsbManager lends the device and a connection whose
     * bulk transfers all go one way, so the probe's image blocks read back empty (zeros) and the
     * command frames can be read off the connection.
     */
    @Test
    public void usbProbeAttachedIsPickedAndItsLinkCarriesFramesBothWays() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        UsbInterface iface = new UsbInterface(0, 0, null, 0xFF, 0, 0);
        iface.setEndpoints(new Parcelable[]{
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 1),
                new UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0, 0);
        configuration.setInterfaces(new Parcelable[]{iface});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x04B4, 0xBC01, 0xFF, 0, 0,
                "maker", "UL-1C", "1.0", new UsbConfiguration[]{configuration}, "USBUL1C0007",
                false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "USBUL1C0007";
                    }
                });
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);

        Scheduler.instance = null;
        hub = DeviceHub.getInstance(app);
        Scheduler.Task task = new Scheduler.Task();
        task.type = 0x04B4;
        task.code = 0xBC01;
        Scheduler.getInstance(null).addTask(task);
        hub.setModelLists(new String[]{"UL-1C"}, null);
        Recorder recorder = new Recorder();
        hub.addHandler(recorder);
        hub.setWorkersEnabled(true);

        waitFor("device", () -> !recorder.devices.isEmpty());
        assertTrue(recorder.devices.get(0) instanceof Ul1cUnit);
        assertEquals("UL-1C UL1C0007", recorder.devices.get(0).name);
        TransmitController session = (TransmitController) hub.getSession();
        waitFor("link", () -> session.isReady());

        // Drain what goes out; the first bytes are a command frame.
        UsbDeviceConnection connection = session.encoder.connection;
        InputStream out = ((ShadowUsbDeviceConnection) Shadow.extract(connection)).getOutgoingDataStream();
        byte[] head = new byte[2];
        Thread drain = new Thread(() -> {
            byte[] buf = new byte[16384];
            int n = 0;
            try {
                while (n < 2) n += out.read(head, n, 2 - n);
                while (out.read(buf) >= 0) { }
            } catch (java.io.IOException e) {
                // the link closed
            }
        });
        drain.start();
        // The probe's start: frames follow.
        session.setEnabled(true);
        waitFor("frames", () -> recorder.frames.size() >= 2);
        assertEquals(0x55, head[0] & 0xFF);
        assertEquals(0xAA, head[1] & 0xFF);
        BData b = (BData) recorder.frames.get(0).data.get("b_data");
        assertEquals(128 * 512, b.image.length);

        hub.shutdown();
        assertFalse(session.isReady());
        drain.join(3000);
    }
}
