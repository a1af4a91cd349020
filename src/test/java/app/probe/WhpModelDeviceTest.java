package app.probe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Test;

import app.dsc.BData;
import app.dsc.Message2;
import standin.ParamProbeStandIn;
import ultrasound.DeviceConnection;

public class WhpModelDeviceTest {

    /** The session's listener, as PrinterManager is: frames, and live changes. */
    static class Listener implements DefaultSensor.SensorListener {
        final LinkedBlockingQueue<Message2> frames = new LinkedBlockingQueue<>();
        final LinkedBlockingQueue<Boolean> live = new LinkedBlockingQueue<>();
        volatile int count;

        @Override
        public void onValues(Map<String, Object> values) {
            if (values.containsKey("raw_image")) {
                count++;
                frames.add((Message2) values.get("raw_image"));
            }
        }

        @Override
        public void onNames(List<String> names) {
        }

        @Override
        public void onReady(boolean ready) {
            live.add(ready);
        }
    }

    @Test
    public void framesOfTheStandInReachTheListenerAndFollowLiveAndGain() throws Exception {
        DeviceConnection.HOST = "127.0.0.1";
        ParamProbeStandIn probe = new ParamProbeStandIn("SH-2R 0001");
        probe.start();
        Source transport = null;
        try {
            // What PrinterManager does with the descriptor a discovery made.
            DeviceDescriptor found = DeviceDescriptor.ofNetwork(probe.id, "UDP", "WIFI_AP", "SH-2R");
            WhpModelDevice device = new WhpModelDevice(found.getModel());
            device.address = found.getAddress();
            transport = connect(device);
            DefaultSensor session = device.createSession(transport);
            Listener listener = new Listener();
            session.setListener(listener);

            // Live: the probe streams, and frames come as B images of the mode table's B row.
            ((Properties.LiveProperty) session.getProperty(DeviceBase.SystemItem.LIVE.toString())).setEnabled(true);
            assertEquals(true, listener.live.poll(5, TimeUnit.SECONDS));
            Message2 frame = listener.frames.poll(5, TimeUnit.SECONDS);
            assertNotNull("a frame", frame);
            int[] bRow = ((ModeTable) ((ImageFrameProcessor) device.getBeam(0).getDefaultPreset().pipeline).mapBuilder)
                    .modes.get(DeviceBase.ImageMode.MODE_B.toString());
            BData b = (BData) frame.data.get("b_data");
            assertEquals(bRow[0] * bRow[1], b.image.length);
            assertEquals(bRow[1], b.width);
            assertEquals(bRow[0], b.height);
            assertEquals("SH-2R", frame.probeModel);
            // The brightest sample is the phantom's reflector, where the probe put it.
            int peak = 0;
            for (int i = 0; i < b.image.length; i++) {
                if ((b.image[i] & 0xFF) > (b.image[peak] & 0xFF)) peak = i;
            }
            assertTrue(probe.placed.contains(peak / bRow[0] + "," + peak % bRow[0]));

            // Gain: out in the 5A A5 packet, back in the status, and the frames grow brighter.
            Properties.GainProperty gain = (Properties.GainProperty) session.getProperty(DeviceBase.SystemItem.GAIN.toString());
            gain.setCount(80);
            waitFor(() -> probe.gainCode == 80);
            waitFor(() -> gain.getValueB() == 80);
            BData brighter;
            do {
                Message2 next = listener.frames.poll(5, TimeUnit.SECONDS);
                assertNotNull("a frame", next);
                brighter = (BData) next.data.get("b_data");
            } while (brighter.gain != 80);
            assertTrue(mean(brighter.image) > mean(b.image));

            WifiDialectsTest.assertStopsOnLiveOff(probe, session, listener);
        } finally {
            if (transport != null) transport.stop();
            probe.stop();
        }
    }

    /** The parser's rule: a frame cut across two reads is put back together, bytes before a sync are skipped. */
    @Test
    public void aFrameCutAcrossReadsIsJoinedAndBytesBeforeASyncAreSkipped() {
        ParamProbeStandIn probe = new ParamProbeStandIn("SH-2R 0001");
        probe.running = true;
        byte[] frame = probe.frame(3);
        byte[] junk = {1, 2, 0x5A, (byte) 0xA5, 9};
        BuilderFactoryB config = BuilderFactoryB.create();
        List<Map<String, Object>> updates = new ArrayList<>();
        config.observer = updates::add;

        int cut = frame.length / 2 + 100;
        byte[] first = new byte[junk.length + cut];
        System.arraycopy(junk, 0, first, 0, junk.length);
        System.arraycopy(frame, 0, first, junk.length, cut);
        config.write(first, "socket");
        assertEquals(1, updates.size());
        assertFalse(updates.get(0).containsKey("raw"));
        config.write(Arrays.copyOfRange(frame, cut, frame.length), "socket");

        assertEquals(2, updates.size());
        Map<String, Object> state = (Map<String, Object>) updates.get(1).get("state");
        assertEquals(true, state.get("live"));
        assertEquals(50, state.get("gain"));
        byte[] raw = (byte[]) updates.get(1).get("raw");
        assertEquals(ParamProbeStandIn.B_LINES * ParamProbeStandIn.SAMPLES, raw.length);
        for (int line = 0; line < ParamProbeStandIn.B_LINES; line++) {
            int at = (line + 1) * ParamProbeStandIn.BLOCK + 10;
            assertArrayEquals(Arrays.copyOfRange(frame, at, at + ParamProbeStandIn.SAMPLES),
                    Arrays.copyOfRange(raw, line * ParamProbeStandIn.SAMPLES, (line + 1) * ParamProbeStandIn.SAMPLES));
        }
    }

    static double mean(byte[] image) {
        long sum = 0;
        for (byte v : image) sum += v & 0xFF;
        return (double) sum / image.length;
    }

    /** The device's transport, opened as PrinterManager opens it. */
    static Source connect(ProbeBase device) throws InterruptedException {
        Source transport = device.createTransport();
        CountDownLatch connected = new CountDownLatch(1);
        transport.setCallback(new Source.Callback() {
            @Override
            public void onConnected() {
                connected.countDown();
            }

            @Override
            public void onDisconnected() {
            }
        });
        transport.open(3000);
        assertTrue(device.getClass().getSimpleName() + " connected", connected.await(5, TimeUnit.SECONDS));
        return transport;
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
