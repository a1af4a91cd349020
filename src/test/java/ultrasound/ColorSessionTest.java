package ultrasound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import app.dsc.ColorData;
import app.dsc.Message2;
import app.dsc.PwData;
import standin.ColorProbeStandIn;
import standin.Waits;

/**
 * A colour probe descriptor applied to the hub opens its ColorParams session to the colour/PW
 * stand-in on 127.0.0.1 (TCP 5002/5003).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ColorSessionTest {

    static class Recorder extends BaseTask {
        final List<Message2> frames = new CopyOnWriteArrayList<>();
        final List<Boolean> scanStates = new CopyOnWriteArrayList<>();

        @Override
        public void onDataReceived(Message2 message) {
            frames.add(message);
        }

        @Override
        public void onScanStateChanged(boolean running) {
            scanStates.add(running);
        }
    }

    ColorProbeStandIn standIn;
    DeviceHub hub;
    Recorder task = new Recorder();
    ColorParams session;

    /** A 128-line linear probe with colour and PW, as a colour descriptor sets itself up. */
    static CameraState colourProbe() {
        CameraState probe = new CameraState("SL-3 0001");
        probe.setPrefix("WHP");
        ProbeSettings.ImagingParams im = probe.imaging;
        im.lineCount = 128;
        im.sampleCount = 512;
        im.pointsPerLine = 512;
        im.widthPx = 128;
        im.heightPx = 512;
        for (int i = 0; i < 4; i++) {
            im.zoomDepths[i] = (i + 2) * 10;
            im.zoomFactors[i] = i + 3;
            im.volumeSteps[i] = 8;
            im.depths[i] = im.zoomDepths[i];
            im.pixelSizes[i] = im.zoomDepths[i] / 512f;
            probe.capabilities.prfValues[i] = 2000 + 500 * i;
        }
        probe.capabilities.colorSupported = true;
        probe.capabilities.dopplerSupported = true;
        probe.capabilities.wallFilter = 2;
        probe.capabilities.focusCount = 4;
        for (int i = 0; i < 4; i++) probe.capabilities.focusPositions[i] = 20000 * (i + 1);
        return probe;
    }

    @Before
    public void setUp() throws Exception {
        DeviceConnection.HOST = "127.0.0.1";
        standIn = new ColorProbeStandIn("SL-3 0001");
        standIn.start();
        hub = new DeviceHub(RuntimeEnvironment.getApplication());
        hub.addHandler(task);
        hub.applyDevice(colourProbe());
        session = (ColorParams) hub.session;
        // connected, and the block of the link-up restore sent: the link-up handling is over
        assertTrue(waitFor(() -> session.commander.isConnected() && standIn.colorBlocks >= 1));
    }

    @After
    public void tearDown() throws InterruptedException {
        if (session != null) session.onReset();
        if (standIn != null) standIn.stop();
        // The link going down starts the hub's beacon listener: stop it until port 52012 is free.
        long end = System.currentTimeMillis() + 5000;
        do {
            hub.shutdown();
            Thread.sleep(100);
        } while (!Waits.beaconPortFree() && System.currentTimeMillis() < end);
    }

    boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        return false;
    }

    Message2 nextFrameWith(String key) throws InterruptedException {
        task.frames.clear();
        assertTrue(key, waitFor(() -> task.frames.stream().anyMatch(m -> m.data.containsKey(key))));
        for (Message2 m : task.frames) if (m.data.containsKey(key)) return m;
        return null;
    }

    @Test
    public void colourModeSendsItsBlockAndDecodesTheFlowRegion() throws Exception {
        session.setLineRange(40, 87);
        session.setBcStartVolume(180, 120);
        session.setMode(ColorParams.MODE_DATA_5);
        session.setFrozen(true);
        assertTrue(waitFor(() -> standIn.modeBits == 2 && standIn.table[0] == 40 && standIn.table[15] == 87
                && standIn.running));
        assertEquals(0, standIn.badBlocks);
        nextFrameWith("color_data");

        // Colour rows: flow only on lines of the stand-in's flowing segment, at the vessel's depth
        int flowing = 0;
        for (int n = 0; n < 6; n++) {
            Message2 m = nextFrameWith("color_data");
            assertTrue(m.data.containsKey("b_data"));
            ColorData c = (ColorData) m.data.get("color_data");
            assertEquals(40, c.firstLine);
            assertEquals(87, c.lastLine);
            for (int r = 0; r < 16; r++) {
                for (int s = 0; s < 512; s++) {
                    if (c.rawData[r * 512 + s] == 0) continue;
                    flowing++;
                    assertTrue(standIn.flowRows.contains(session.getTableValues()[r]));
                    assertTrue(s >= ColorProbeStandIn.VESSEL_TOP && s < ColorProbeStandIn.VESSEL_BOTTOM);
                }
            }
        }
        assertTrue(flowing > 0);
    }

    @Test
    public void pwModeGivesPwRows() throws Exception {
        session.setBdLinePos(70);
        session.setBdStartVolume(220, 20);
        session.setMode(ColorParams.MODE_DATA_7);
        session.setFrozen(true);
        assertTrue(waitFor(() -> standIn.modeBits == 3 && standIn.gateLine == 70 && standIn.gateStart == 220
                && standIn.running));
        assertEquals(0, standIn.badBlocks);

        for (int n = 0; n < 4; n++) {
            PwData pw = (PwData) nextFrameWith("pw_data").data.get("pw_data");
            assertEquals(4096, pw.spectrum.length);
            assertEquals(12288, pw.audioData.length);
            // each spectrum row is flat (gate outside the flow) or peaks at a velocity of 20..100
            for (int r = 0; r < 8; r++) {
                int peak = 0;
                for (int b = 1; b < 512; b++) {
                    if ((pw.spectrum[r * 512 + b] & 255) > (pw.spectrum[r * 512 + peak] & 255)) peak = b;
                }
                assertTrue(peak == 0 || peak >= 296 && peak <= 456);
            }
        }
    }

    @Test
    public void freezeAndGainRoundTripThroughTheStatus() throws Exception {
        session.setFrozen(true);
        assertTrue(waitFor(() -> !session.isFrozen() && task.scanStates.contains(true)));
        // the colour gain goes out as bcGain in the 58 85 block; the status's 6-bit gain code
        // carries the probe's own B gain (30..105), which no command of the dialect sets
        session.setBcGainRaw(40);
        assertTrue(waitFor(() -> standIn.colorGain == 40 && session.getGain() == standIn.gain()));
        assertTrue(session.getGain() > 30);
        nextFrameWith("b_data");

        task.scanStates.clear();
        session.toggleFrozen();
        assertTrue(waitFor(() -> session.isFrozen() && task.scanStates.contains(false)));
        assertFalse(standIn.running);
        // the frames sent before the freeze come through first
        Waits.awaitSettled(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return task.frames.size();
        });
        task.frames.clear();
        Thread.sleep(400);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(task.frames.isEmpty());
    }

    @Test
    public void blockWithBadChecksumIsIgnored() throws Exception {
        // the block the session sends when the link comes up, then one spoilt in its gain byte
        assertTrue(waitFor(() -> standIn.colorBlocks == 1));
        int line = standIn.table[15];
        ColorParams other = (ColorParams) colourProbe().createView();
        other.setLineRange(10, 25);
        byte[] block = other.buildHeaderPacket(0);
        block[9]++;
        session.commander.send(block);
        assertTrue(waitFor(() -> standIn.badBlocks == 1));
        assertEquals(1, standIn.colorBlocks);
        assertEquals(line, standIn.table[15]);
    }
}
