package app.probe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.junit.Test;

import app.dsc.BData;
import app.dsc.Message2;
import standin.ControlProbeStandIn;
import standin.ParamProbeStandIn;
import standin.UnitProbeStandIn;
import ultrasound.DeviceConnection;

/** The Wi-Fi devices of part 4, each over its transport against the probe stand-in of its model and dialect. */
public class WifiDevicesTest {

    static final String[] DEVICES = {"DwL1sDevice", "DwpDevice", "ProbeDevice3", "SensorDevice", "Sh4cDevice",
            "ShWifiDevice", "Sl6hDevice2", "SsWifiDevice", "WhpDevice3", "WifiProbe3", "WifiProbeTest", "Sh1cDevice",
            "Sl5pWifiProbe", "Ss6cDevice", "SsWifiModule", "WifiProbeDevice3", "ProbeDevice5", "Rc90Device",
            "WifiModemDevice", "DwlModule", "SlModule", "UltrasoundProbe", "WifiDevice", "WifiProbeDevice2",
            "WifiProbeDevice6", "WifiProbe2"};
    /** The P-B devices (ProbeCommandBuilder's 55 AA packets) and the P-C devices (CommandBuilder's image units). */
    static final String[] CONTROL_DEVICES = {"AspDevice", "WifiProbeNetwork", "WifiProbeSetup"};
    static final String[] UNIT_DEVICES = {"WifiProbe", "WifiProbeSession"};

    /** A running session of a device against its stand-in. */
    static class Run {
        ProbeBase device;
        ParamProbeStandIn probe;
        Source transport;
        DefaultSensor session;
        WhpModelDeviceTest.Listener listener = new WhpModelDeviceTest.Listener();
        int samples, lines;

        Run(String className) throws Exception {
            this(className, ParamProbeStandIn::new);
        }

        Run(String className, Function<String, ParamProbeStandIn> standIn) throws Exception {
            DeviceConnection.HOST = "127.0.0.1";
            Class<?> type = Class.forName("app.probe." + className);
            String model = ((ProbeBase) type.getConstructor(String.class).newInstance("AB-CD 0001")).model;
            device = (ProbeBase) type.getConstructor(String.class).newInstance(model + " 0001");
            // The B row of the device's mode table (or 256 lines of 512 samples where it has none); the
            // parsers of their own (ModeTable subclasses, WifiProbe2's with rows) read a needle line after them.
            BaseProcessor pipeline = device.getBeam(0).getDefaultPreset().pipeline;
            SystemInfo table = pipeline instanceof RawDataProcessor ? ((RawDataProcessor) pipeline).systemInfo
                    : ((ImageFrameProcessor) pipeline).mapBuilder;
            int[] row = table instanceof ModeTable ? ((ModeTable) table).modes.get(DeviceBase.ImageMode.MODE_B.toString()) : null;
            samples = row != null ? row[0] : BuilderFactoryB.SAMPLES;
            lines = row != null ? row[1] : ParamProbeStandIn.B_LINES;
            probe = standIn.apply(model + " 0001");
            probe.bLines = table.getClass() == ModeTable.class ? lines : lines + 1;
            probe.start();
            device.address = DeviceConnection.HOST;
            open();
        }

        /** The device against the given stand-in, which is started before open(). */
        Run(ProbeBase device, ParamProbeStandIn probe) {
            this.device = device;
            this.probe = probe;
        }

        /** Opens the transport, then the session with the listener, and sets it live. */
        void open() throws InterruptedException {
            transport = WhpModelDeviceTest.connect(device);
            session = device.createSession(transport);
            session.setListener(listener);
            ((Properties.LiveProperty) session.getProperty(DeviceBase.SystemItem.LIVE.toString())).setEnabled(true);
        }

        BData frame() throws InterruptedException {
            Message2 frame = listener.frames.poll(5, TimeUnit.SECONDS);
            assertNotNull(device.getClass().getSimpleName() + ": a frame", frame);
            return (BData) frame.data.get("b_data");
        }

        void stop() {
            if (transport != null) transport.stop();
            probe.stop();
        }
    }

    @Test
    public void everyDeviceDeliversBFramesOfItsModeTable() throws Exception {
        walk(DEVICES, ParamProbeStandIn::new);
        walk(CONTROL_DEVICES, ControlProbeStandIn::new);
        walk(UNIT_DEVICES, UnitProbeStandIn::new);
    }

    static void walk(String[] devices, Function<String, ParamProbeStandIn> standIn) throws Exception {
        for (String name : devices) {
            Run run = new Run(name, standIn);
            try {
                BData b = run.frame();
                assertEquals(name, run.samples * run.lines, b.image.length);
                assertEquals(name, run.samples, b.height);
            } finally {
                run.stop();
            }
        }
    }

    /** Each device's Doppler block, written under its own names, fills the colour and PW PRF tables of its presets. */
    @Test
    public void everyDopplerBlockFillsTheColourAndPwTables() throws Exception {
        for (String[] devices : new String[][]{DEVICES, CONTROL_DEVICES, UNIT_DEVICES}) {
            for (String name : devices) {
                ProbeBase device = (ProbeBase) Class.forName("app.probe." + name).getConstructor(String.class).newInstance("AB-CD 0001");
                for (int i = 0; i < device.getBeamCount(); i++) {
                    Map<String, ResultNode> nodes = device.getBeam(i).getDefaultPreset().chain.settings;
                    PulseWaveParams.ColorPowerPrf colour = (PulseWaveParams.ColorPowerPrf) nodes.get(DeviceBase.ColorParam.COLOR_POWER_PRF.toString());
                    PulseWaveParams.Prf pw = (PulseWaveParams.Prf) nodes.get(DeviceBase.PowerParam.PW_PRF.toString());
                    // AS200 has no Doppler block.
                    assertEquals(name, !name.equals("AspDevice"), colour != null);
                    if (colour != null) {
                        assertTrue(name, colour.getValue(colour.getIndex()) > 0);
                        assertTrue(name, pw.getValue(pw.getIndex()) > 0);
                    }
                }
            }
        }
    }

    /** The SL-5HS is listed under its WLP label and keeps the name it was built from, which its settings go by. */
    @Test
    public void slModuleIsListedUnderItsWlpLabel() {
        SlModule module = new SlModule("SL-5HS 0001");
        assertEquals("WLP01", module.getLabel());
        assertEquals("SL-5HS 0001", module.getName());
    }

    /** SS-6H widens the 5A A5 command to 8 bytes: a zoom past the 2 bits of b2 reaches the probe in byte 4. */
    @Test
    public void theWidenedZoomPacketSetsTheStandInsDepth() throws Exception {
        Run run = new Run("SsWifiDevice");
        try {
            run.frame();
            Properties.ZoomProperty zoom = (Properties.ZoomProperty) run.session.getProperty(DeviceBase.SystemItem.ZOOM.toString());
            zoom.select(5);
            WhpModelDeviceTest.waitFor(() -> run.probe.zoom == 5);
            WhpModelDeviceTest.waitFor(() -> zoom.getValueB() == 5);
            // The frames that follow show the reflector at the depth of zoom 5 (2 bits would have said 1).
            int found = -1;
            for (int n = 0; n < 20 && found != ParamProbeStandIn.depthSample(5); n++) {
                BData b = run.frame();
                int peak = 0;
                for (int i = 0; i < b.image.length; i++) {
                    if ((b.image[i] & 0xFF) > (b.image[peak] & 0xFF)) peak = i;
                }
                found = peak % run.samples;
            }
            assertEquals(ParamProbeStandIn.depthSample(5), found);
        } finally {
            run.stop();
        }
    }
}
