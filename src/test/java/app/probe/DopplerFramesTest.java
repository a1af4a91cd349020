package app.probe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.concurrent.TimeUnit;

import org.junit.Test;

import app.dsc.ColorData;
import app.dsc.Message2;
import app.dsc.PowerData;
import app.dsc.PwData;
import app.wifi.stream.DeviceManager;
import standin.ColorProbeStandIn;
import standin.ParamProbeStandIn;
import ultrasound.DeviceConnection;

/** A P-A device (SH-2R) switched to colour, power and PW, against the stand-in's flowing vessel. */
public class DopplerFramesTest {

    @Test
    public void colourPowerAndPwFramesCarryTheStandInsFlow() throws Exception {
        DeviceConnection.HOST = "127.0.0.1";
        ParamProbeStandIn probe = new ParamProbeStandIn("SH-2R 0001");
        probe.start();
        Source transport = null;
        try {
            WhpModelDevice device = new WhpModelDevice(probe.id);
            transport = WhpModelDeviceTest.connect(device);
            DefaultSensor session = device.createSession(transport);
            WhpModelDeviceTest.Listener listener = new WhpModelDeviceTest.Listener();
            session.setListener(listener);
            Properties.ModeProperty mode = (Properties.ModeProperty) session.getProperty(DeviceBase.SystemItem.MODE.toString());
            // The box the app asks for is the one the probe fills.
            PulseWaveParams.ColorPowerQuadrangle box = (PulseWaveParams.ColorPowerQuadrangle)
                    session.getProperty(DeviceBase.ColorParam.COLOR_POWER_QUADRANGLE.toString());

            // Each mode is set while the probe is frozen, so every frame that follows is of that mode.
            // Colour: the 58 85 block reaches the probe, and the frames' colour rows are its velocities.
            mode.setValue(DeviceBase.ImageMode.MODE_BC.toString());
            WhpModelDeviceTest.waitFor(() -> probe.modeBits == 2 && probe.colorBlocks > 0 && !probe.power);
            assertEquals(box.getStartLine(), probe.boxTop);
            assertEquals(box.getLowerLimit(), probe.boxFirst);
            live(session, listener, true);
            ColorData color;
            do {
                color = (ColorData) next(listener, "color_data").data.get("color_data");
                assertEquals(box.getLowerLimit(), color.width);
                assertEquals(box.getUpperLimit(), color.height);
                // The filtered velocities keep the flow, within the box.
            } while (!flow(color.pixelsAlt, color, v -> v) || !shownWithin(color.pixels, color.offsetX, color.offsetY));

            // Power: a change of the power gain resends the block, now for power, and scales the power rows.
            live(session, listener, false);
            mode.setValue(DeviceBase.ImageMode.MODE_BP.toString());
            ((PulseWaveParams.ColorPowerGain) session.getProperty(DeviceBase.ColorParam.COLOR_POWER_GAIN.toString())).setPrimaryValue(80);
            WhpModelDeviceTest.waitFor(() -> probe.power && probe.colorGain == 80);
            live(session, listener, true);
            PowerData power;
            ColorData powerBox = new ColorData();
            do {
                power = (PowerData) next(listener, "power_data").data.get("power_data");
                powerBox.width = power.width;
                powerBox.height = power.height;
                powerBox.offsetX = power.offsetX;
                powerBox.offsetY = power.offsetY;
            } while (!flow(power.pixelsAlt, powerBox, v -> Math.min(255, 2 * v * 80 / 50))
                    || !shownWithin(power.pixels, power.offsetX, power.offsetY));

            // PW: the gate moved into the vessel reaches the probe; the IQ samples of the frames show
            // the flow's velocity in the app's spectrum.
            live(session, listener, false);
            mode.setValue(DeviceBase.ImageMode.MODE_BD.toString());
            PulseWaveParams.Volume gate = (PulseWaveParams.Volume) session.getProperty(DeviceBase.PowerParam.PW_VOLUME.toString());
            gate.setAlternateCentre((ColorProbeStandIn.VESSEL_TOP + 24) / 8);
            WhpModelDeviceTest.waitFor(() -> probe.modeBits == 3 && probe.gateStart == ColorProbeStandIn.VESSEL_TOP + 24);
            live(session, listener, true);
            long end = System.currentTimeMillis() + 15000;
            while (true) {
                assertTrue("a PW frame with flow in the gate", System.currentTimeMillis() < end);
                PwData pw = (PwData) next(listener, "pw_data").data.get("pw_data");
                assertEquals(8 * 512, pw.lineData.length);
                byte[] display = DeviceManager.getInstance().processLine(pw.lineData);
                int last = (DeviceManager.COLUMNS - 1) * DeviceManager.BINS, peak = 0;
                for (int bin = 1; bin < DeviceManager.BINS; bin++) {
                    if ((display[last + bin] & 0xFF) > (display[last + peak] & 0xFF)) peak = bin;
                }
                if (display[last + peak] == 0) continue;
                assertTrue("peak " + peak, probe.gateVelocities.contains(peak * 4) || probe.gateVelocities.contains(peak * 4 + 1)
                        || probe.gateVelocities.contains(peak * 4 + 2) || probe.gateVelocities.contains(peak * 4 + 3));
                break;
            }
        } finally {
            if (transport != null) transport.stop();
            probe.stop();
        }
    }

    /** Live on or off, as the probe reports it; once it is frozen, no frame of before is left. */
    static void live(DefaultSensor session, WhpModelDeviceTest.Listener listener, boolean on) throws InterruptedException {
        ((Properties.LiveProperty) session.getProperty(DeviceBase.SystemItem.LIVE.toString())).setEnabled(on);
        assertEquals(on, listener.live.poll(5, TimeUnit.SECONDS));
        listener.frames.clear();
    }

    /** The next frame that carries the payload. */
    static Message2 next(WhpModelDeviceTest.Listener listener, String payload) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            Message2 frame = listener.frames.poll(5, TimeUnit.SECONDS);
            assertNotNull("a frame", frame);
            if (frame.data.containsKey(payload)) return frame;
        }
        fail("no frame with " + payload);
        return null;
    }

    /**
     * Whether the rows as the probe sent them (a row of 256 half samples for each line of the
     * box) show flow. Flow may only show where the box holds the vessel, each value one the flow's
     * velocity gives.
     */
    static boolean flow(byte[] rows, ColorData box, java.util.function.IntUnaryOperator value) {
        boolean shown = false;
        for (int i = 0; i < rows.length; i++) {
            if (rows[i] == 0) continue;
            int line = box.width + i / 256, sample = 2 * (i % 256);
            assertTrue(line <= box.height && sample >= box.offsetX && sample <= box.offsetY);
            assertTrue(sample >= ColorProbeStandIn.VESSEL_TOP && sample < ColorProbeStandIn.VESSEL_BOTTOM);
            boolean fits = false;
            for (int v = 20; v <= 100 && !fits; v++) {
                fits = (byte) value.applyAsInt(v) == rows[i];
            }
            assertTrue(fits);
            shown = true;
        }
        return shown;
    }

    /** Full power (255) is the strongest flow: after the five frames of the power mask history it still shows. */
    @Test
    public void fullPowerOutlastsThePowerMaskHistory() {
        ColorFlowFilter filter = new ColorFlowFilter();
        byte[] power = new byte[8 * 256];
        java.util.Arrays.fill(power, (byte) 255);
        byte[] shown = power;
        for (int n = 0; n < 5; n++) {
            shown = filter.applyMaskHistoryAlt(power, 8, 256, 0, 255, 1);
        }
        assertEquals(255, shown[3 * 256 + 100] & 0xFF);
    }

    /** Whether rows of 512 samples hold something; nothing may show above top or below bottom. */
    static boolean shownWithin(byte[] rows, int top, int bottom) {
        boolean shown = false;
        for (int i = 0; i < rows.length; i++) {
            assertTrue(rows[i] == 0 || i % 512 >= top && i % 512 <= bottom);
            shown |= rows[i] != 0;
        }
        return shown;
    }
}
