package app.probe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import app.dsc.BData;
import app.dsc.Message2;
import standin.ControlProbeStandIn;
import standin.ParamProbeStandIn;
import standin.UnitProbeStandIn;
import ultrasound.DeviceConnection;

/** The app.probe stack's two other Wi-Fi dialects: P-B (55 AA packets) and P-C (image units). */
public class WifiDialectsTest {

    @Test
    public void anEx32StreamsBFramesOverTheControlPacketsAndStopsOnLiveOff() throws Exception {
        DeviceConnection.HOST = "127.0.0.1";
        ControlProbeStandIn probe = new ControlProbeStandIn("EX-32 0001");
        WifiDevicesTest.Run run = new WifiDevicesTest.Run(new Ex32Probe(probe.id), probe);
        probe.start();
        try {
            run.open();
            assertEquals(true, run.listener.live.poll(5, TimeUnit.SECONDS));
            assertReflector(probe, run.listener.frames.poll(5, TimeUnit.SECONDS), 160);

            // A packet whose bytes do not sum to 0 is ignored; the same packet summing to 0 is taken.
            try (Socket other = new Socket("127.0.0.1", ParamProbeStandIn.PORT)) {
                int[] imaging = new int[24];
                int[] head = {0x55, 0xAA, 0xFF, 0, 24, 0, 0x10, 0, 99};
                System.arraycopy(head, 0, imaging, 0, head.length);
                byte[] good = new ProbeCommandBuilder().finishPacket(imaging, 24);
                byte[] bad = good.clone();
                bad[5]++;
                OutputStream out = other.getOutputStream();
                out.write(bad);
                WhpModelDeviceTest.waitFor(() -> probe.badBlocks == 1);
                out.write(good);
                WhpModelDeviceTest.waitFor(() -> probe.dynamicRange == 99);
                assertEquals(1, probe.badBlocks);
            }

            assertStopsOnLiveOff(probe, run.session, run.listener);
        } finally {
            run.stop();
        }
    }

    @Test
    public void aUx2csStreamsItsUnitsBFramesAndStopsOnLiveOff() throws Exception {
        DeviceConnection.HOST = "127.0.0.1";
        UnitProbeStandIn probe = new UnitProbeStandIn("UX-2CS 0001");
        WifiDevicesTest.Run run = new WifiDevicesTest.Run(new ProbeDevice2(probe.id), probe);
        probe.start();
        try {
            run.open();
            assertEquals(true, run.listener.live.poll(5, TimeUnit.SECONDS));
            // Both units are checked: their frames come in turn, each with its unit's tag.
            boolean[] seen = new boolean[UnitProbeStandIn.UNITS];
            while (!seen[0] || !seen[1]) {
                Message2 frame = run.listener.frames.poll(5, TimeUnit.SECONDS);
                assertReflector(probe, frame, 256);
                seen[(Integer) frame.data.get("trans_index")] = true;
            }
            assertStopsOnLiveOff(probe, run.session, run.listener);
        } finally {
            run.stop();
        }
    }

    /** ProbeCommandBuilder sends a VGAIN change in one packet, not again in every packet after it. */
    @Test
    public void aVgainChangeIsSentOnce() {
        DefaultSensor session = new Ex32Probe("EX-32 0001").createSession(Source.NONE);
        ((ImagingSettings.GainSetting) session.getProperty(DeviceBase.ImageFeature.VGAIN.toString())).setEntry(40, 0);
        ProbeCommandBuilder builder = new ProbeCommandBuilder();
        assertEquals(40, builder.buildVgainPacket(session)[8]);
        assertNull(builder.buildVgainPacket(session));
    }

    /** ImageDispatcher's rule: a raw frame that comes before its frame parameter is dropped. */
    @Test
    public void aFrameBeforeItsFrameParameterIsDropped() {
        UnitProbeStandIn probe = new UnitProbeStandIn("UX-2CS 0001");
        probe.running = true;
        DefaultSensor session = new ProbeDevice2(probe.id).createSession(Source.NONE);
        WhpModelDeviceTest.Listener listener = new WhpModelDeviceTest.Listener();
        session.setListener(listener);
        byte[] frame = probe.frame(1);
        // The stream joined after the frame parameter block: status, then the lines.
        byte[] late = new byte[frame.length - ParamProbeStandIn.BLOCK];
        System.arraycopy(frame, 0, late, 0, ParamProbeStandIn.BLOCK);
        System.arraycopy(frame, 2 * ParamProbeStandIn.BLOCK, late, ParamProbeStandIn.BLOCK, late.length - ParamProbeStandIn.BLOCK);
        ((ProbeSession) session).channel.write(late, "socket");
        assertEquals(true, listener.live.poll());
        assertEquals(0, listener.count);

        ((ProbeSession) session).channel.write(probe.frame(2), "socket");
        assertEquals(1, listener.count);
        assertEquals(probe.lastUnit, listener.frames.poll().data.get("trans_index"));
    }

    /** A B frame of the given lines whose brightest sample is where the probe put the reflector. */
    static void assertReflector(ParamProbeStandIn probe, Message2 frame, int lines) {
        assertNotNull("a frame", frame);
        BData b = (BData) frame.data.get("b_data");
        assertEquals(lines * ParamProbeStandIn.SAMPLES, b.image.length);
        int peak = 0;
        for (int i = 0; i < b.image.length; i++) {
            if ((b.image[i] & 0xFF) > (b.image[peak] & 0xFF)) peak = i;
        }
        assertTrue(probe.placed.contains(peak / ParamProbeStandIn.SAMPLES + "," + peak % ParamProbeStandIn.SAMPLES));
    }

    /** Live off: once the probe reports it frozen, no frame follows. */
    static void assertStopsOnLiveOff(ParamProbeStandIn probe, DefaultSensor session, WhpModelDeviceTest.Listener listener)
            throws InterruptedException {
        ((Properties.LiveProperty) session.getProperty(DeviceBase.SystemItem.LIVE.toString())).setEnabled(false);
        assertEquals(false, listener.live.poll(5, TimeUnit.SECONDS));
        int count = listener.count;
        Thread.sleep(600);
        assertEquals(count, listener.count);
        assertFalse(probe.running);
    }
}
