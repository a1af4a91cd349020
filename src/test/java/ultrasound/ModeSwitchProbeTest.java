package ultrasound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The session of a USB probe as DeviceHub starts it: channels and frames per probe kind, the
 * start/stop status from the probe, and the PA preset.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ModeSwitchProbeTest {

    DeviceHub hub;

    @After
    public void tearDown() {
        hub.shutdown();
        hub.release();
    }

    ModeSwitchProbe start(ProbeSettings unit) {
        hub = DeviceHub.getInstance(RuntimeEnvironment.getApplication());
        assertTrue(hub.applyDevice(unit));
        return (ModeSwitchProbe) hub.getSession();
    }

    @Test
    public void primaryPaProbesTakeChannelOneAndMarkAutoModeFrames() {
        ModeSwitchProbe pa = start(new Pa2cUnit("PA-2C BGCA001"));
        pa.setMode(1);
        assertEquals(3, pa.encoder.channel);
        pa.setMode(0);
        assertEquals(1, pa.encoder.channel);
        pa.setAutoMode(true);
        byte[] frame = pa.buildFrame(0);
        assertEquals(512, frame.length);
        assertEquals(0x55, frame[0] & 0xFF);
        assertEquals(0xAA, frame[1] & 0xFF);
        // power 80 of 30..105 scaled to 0..127
        assertEquals(85, frame[4]);
        assertEquals(5, frame[5]);
        // B mode: 128 blocks a frame, the probe's limit as the interval
        assertEquals(128, pa.encoder.frameSize);
        assertEquals(100, pa.encoder.interval);
        hub.shutdown();
        hub.release();

        ModeSwitchProbe other = start(new Ul1cUnit("UL-1C BGCA001"));
        other.setMode(1);
        other.setMode(0);
        assertEquals(2, other.encoder.channel);
        other.setAutoMode(true);
        assertEquals(3, other.buildFrame(0)[5]);
        other.setAutoMode(false);
        assertEquals(0, other.buildFrame(0)[5]);
    }

    @Test
    public void aStopFromTheProbePausesAndTheSecondStartResumes() {
        ModeSwitchProbe s = start(new Ul1cUnit("UL-1C BGCA001"));
        s.setEnabled(true);
        s.onStatus(new byte[]{0x5A, (byte) 0xA5, 2, 0});
        assertFalse(s.isEnabled());
        assertTrue(s.paused);
        s.onStatus(new byte[]{0x5A, (byte) 0xA5, 1, 0});
        assertFalse("the first start only clears the pause", s.isEnabled());
        assertFalse(s.paused);
        assertEquals("a start stops the mode timer", null, s.pollThread);
        s.onStatus(new byte[]{0x5A, (byte) 0xA5, 1, 0});
        assertTrue(s.isEnabled());
        // other headers carry no command
        s.onStatus(new byte[]{0x5B, (byte) 0xA5, 2, 0});
        assertTrue(s.isEnabled());
    }

    @Test
    public void thePaPresetSwitchesAutoModeAndTheRestAppliesGainAndZoom() throws Exception {
        ModeSwitchProbe s = start(new Ul1cUnit("UL-1C BGCA001"));
        s.applyConfig(new JSONObject("{'enablePA':1,'gain':90,'zoom':1}"));
        assertTrue(s.isAutoMode());
        assertEquals(90, s.getPower());
        assertEquals(1, s.getLevel());
        s.applyConfig(new JSONObject("{'enablePA':0}"));
        assertFalse(s.isAutoMode());
    }

    @Test
    public void aSteeredFrameCarriesTheNearestSteeringStep() {
        ModeSwitchProbe s = start(new Ul1cUnit("UL-1C BGCA001"));
        // Steering on (bit 7) at 35 in B mode: plain and steered frames alternate.
        s.scanParams.setByte12(0x80 | 35);
        assertEquals(0, s.buildFrame(0)[20]);
        assertEquals(7, s.buildFrame(1)[20]);
    }

    @Test
    public void thePaPresetInModeOneGoesBackToModeZeroAndItsChannel() throws Exception {
        ModeSwitchProbe s = start(new Ul1cUnit("UL-1C BGCA001"));
        s.setMode(1);
        s.applyConfig(new JSONObject("{'enablePA':1}"));
        assertEquals(0, s.modeIndex);
        assertEquals(2, s.encoder.channel);
        s.setMode(1);
        assertEquals(3, s.encoder.channel);
    }
}
