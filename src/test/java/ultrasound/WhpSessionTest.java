package ultrasound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.dsc.BData;
import app.dsc.Message2;
import standin.ProbeStandIn;
import standin.Waits;

/**
 * Wi-Fi B-mode sessions as DeviceHub builds them, against the probe stand-in on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class WhpSessionTest {

    /** What the hub's broadcasts turned into, through BaseTask. */
    static class Recorder extends BaseTask {
        final List<Boolean> links = new CopyOnWriteArrayList<>();
        final List<Boolean> scanStates = new CopyOnWriteArrayList<>();
        final List<byte[]> frames = new CopyOnWriteArrayList<>();
        final List<BData> data = new CopyOnWriteArrayList<>();
        final List<ProbeSettings> devices = new CopyOnWriteArrayList<>();

        @Override
        public void onDeviceChanged(ProbeSettings probe) {
            devices.add(probe);
        }

        @Override
        public void onConnectionChanged(boolean connected) {
            links.add(connected);
        }

        @Override
        public void onScanStateChanged(boolean running) {
            scanStates.add(running);
        }

        @Override
        public void onDataReceived(Message2 message) {
            BData b = (BData) message.data.get("b_data");
            data.add(b);
            frames.add(b.image);
        }
    }

    ProbeStandIn probe;
    DeviceHub hub;
    Recorder recorder = new Recorder();

    @Before
    public void setUp() throws Exception {
        DeviceConnection.HOST = "127.0.0.1";
        probe = new ProbeStandIn("SL-3 0001");
        probe.start();
        hub = new DeviceHub(RuntimeEnvironment.getApplication());
        hub.addHandler(recorder);
    }

    @After
    public void tearDown() throws Exception {
        probe.stop();
        if (hub.session != null) {
            hub.session.onReset();
        }
        // A link going down starts the hub's UDP listener before the hub tells of it: close it
        // once told, and wait for its port.
        if (recorder.links.contains(true)) {
            waitFor("link down", () -> recorder.links.contains(false));
        }
        hub.shutdown();
        Waits.awaitBeaconPortFree();
    }

    static void waitFor(String what, BooleanSupplier condition) {
        Waits.until(what, 10000, condition);
    }

    /** "line,sample" of the brightest sample of a 128 x 512 frame. */
    static String brightest(byte[] frame) {
        int best = 0;
        for (int i = 1; i < frame.length; i++) {
            if ((frame[i] & 0xFF) > (frame[best] & 0xFF)) best = i;
        }
        return (best / 512) + "," + (best % 512);
    }

    @Test
    public void sl3SessionStreamsFreezesTakesGainAndSeesTheLinkDrop() {
        // The beacon's id picks the descriptor, and its session opens the link.
        hub.setModelLists(new String[]{"SL-3"}, null);
        hub.parsePacket(probe.beacon());
        assertEquals("SL-3 0001", hub.getDeviceId());
        assertTrue(hub.applyDevice(hub.parseDevice(hub.getDeviceId())));
        assertTrue(hub.getDevice() instanceof WhpDevice);
        ScanControl session = (ScanControl) hub.getSession();
        waitFor("link up", () -> recorder.links.contains(true));
        assertEquals(1, recorder.devices.size());

        // The link comes up frozen; unfreezing starts frames.
        waitFor("settings sent", () -> probe.gainCode == 51 && probe.zoom == 2);
        assertTrue(recorder.frames.isEmpty());
        session.setActive(true);
        waitFor("running echoed", () -> recorder.scanStates.contains(true));
        waitFor("frames", () -> recorder.frames.size() >= 5);
        for (byte[] frame : recorder.frames) {
            assertEquals(128 * 512, frame.length);
            assertTrue(brightest(frame), probe.placed.contains(brightest(frame)));
        }

        // Freezing stops the frames, and the echo turns running off.
        session.setActive(false);
        waitFor("frozen echoed", () -> recorder.scanStates.contains(false));
        assertTrue(!session.isBusy());
        // the frames sent before the freeze come through first
        Waits.awaitSettled(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return recorder.frames.size();
        });
        int frozenAt = recorder.frames.size();
        try {
            Thread.sleep(700);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(frozenAt, recorder.frames.size());

        // A gain of 90 reaches the probe as code 102 and comes back in the echo; out of range is held at 105.
        session.setFocus(90);
        waitFor("gain 90 echoed", () -> probe.gainCode == 102 && session.getPeriod() == 90);
        assertEquals(90, hub.getDevice().getGainLevel());
        session.setFocus(300);
        waitFor("gain 105 echoed", () -> probe.gainCode == 127 && session.getPeriod() == 105);

        // The probe going away takes the link down.
        probe.stop();
        waitFor("link down", () -> recorder.links.contains(false));
    }

    @Test
    public void zoomMovesTheReflectorAndFramesCarryTheZoomTables() {
        hub.setModelLists(new String[]{"SL-3"}, null);
        hub.applyDevice(hub.parseDevice("SL-3 0001"));
        ScanControl session = (ScanControl) hub.getSession();
        waitFor("link up", () -> recorder.links.contains(true));
        session.setZoomLevel(7);
        session.setActive(true);
        waitFor("zoom 3 echoed", () -> probe.zoom == 3 && session.getOffset() == 3 && session.isBusy());
        int before = recorder.frames.size();
        waitFor("frames", () -> recorder.frames.size() >= before + 3);
        BData last = recorder.data.get(recorder.data.size() - 1);
        // 12 mm in a 50 mm image of 512 samples, and the SL-3's tables at zoom 3.
        assertTrue(brightest(last.image).endsWith("," + ProbeStandIn.reflectorSample(3)));
        assertEquals(50, last.depth, 0);
        assertEquals(512, last.lineSamples);
        assertEquals(7, last.ratio, 0);
        assertEquals(3, hub.getDevice().getZoomLevel());
    }

    @Test
    public void scannerSessionRunsOverItsOwnClient() {
        probe.stop();
        probe = new ProbeStandIn("SU-1 0001");
        try {
            probe.start();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        hub.setModelLists(new String[]{"SU-1"}, null);
        hub.applyDevice(hub.parseDevice("SU-1 0001"));
        SessionHandler session = (SessionHandler) hub.getSession();
        assertNotNull(session);
        waitFor("link up", () -> recorder.links.contains(true));
        session.setActive(true);
        waitFor("running echoed", () -> recorder.scanStates.contains(true) && session.isBusy());
        waitFor("frames", () -> recorder.frames.size() >= 3);
        assertTrue(probe.placed.contains(brightest(recorder.frames.get(2))));
    }
}
