package ultrasound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import usb.Scheduler;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SwitchableProbeTest {

    @Test
    public void contourBuildsSubProbesAndSelectSwitchesTheirParameters() {
        SxCProbe probe = new SxCProbe("SX-4C 0001");
        assertTrue(probe.probeA instanceof Channel);
        assertTrue(probe.probeB instanceof SettingsB);
        assertEquals("SX-4CA 0001", probe.probeA.name);
        assertEquals("SX-4CB 0001", probe.probeB.name);
        assertEquals("WXP", probe.baseName);
        assertSame(probe.probeA, probe.activeProbe);
        assertSame(probe.probeA.scanParams, probe.scanParams);

        probe.selectProbe(1);
        assertEquals(1, probe.activeIndex);
        assertSame(probe.probeB, probe.activeProbe);
        assertSame(probe.probeB.imaging, probe.imaging);
        assertSame(probe.probeB.scanParams, probe.scanParams);
        assertSame(probe.probeB.imagingParams, probe.imagingParams);
        assertSame(probe.probeB.flowParams, probe.flowParams);

        // Another model's contour builds no sub-probes and selects none.
        SxCProbe other = new SxCProbe("SX-1C 0001");
        assertNull(other.probeA);
        assertNull(other.probeB);
        assertNull(other.activeProbe);
    }

    @Test
    public void copyKeepsOuterAndLinkSelection() {
        KxProbe probe = new KxProbe("KX-1CT 0001");
        ((ProbeSx8Link) probe.probeA).selectProbe(1);
        probe.selectProbe(1);

        SwitchableProbe copy = (SwitchableProbe) probe.copy();
        assertEquals(1, copy.activeIndex);
        assertSame(copy.probeB, copy.activeProbe);
        assertEquals(1, ((ProbeSx8Link) copy.probeA).activeIndex);
        assertSame(((ProbeSx8Link) copy.probeA).probeB, ((ProbeSx8Link) copy.probeA).activeProbe);
    }

    @Test
    public void sessionTakesTheActiveSubProbesParts() {
        Scheduler.getInstance(RuntimeEnvironment.getApplication());
        KxProbe probe = new KxProbe("KX-1CT 0001");
        DeviceInfo head = ((ProbeSx8Link) probe.probeA).activeProbe;

        ScanDevice session = probe.createView();
        assertTrue(session instanceof PaScanner);
        PaScanner scanner = (PaScanner) session;
        assertSame(probe, scanner.settings);
        assertSame(head.getFrameReader(), scanner.frameReader);
        assertSame(head.getModulator(), scanner.modulator);
        assertSame(head.getColorFlowFilter(), scanner.colorFlowFilter);
        assertEquals(head.getDefaultLevel(), scanner.getLevel());
    }

    @Test
    public void applyConfigSetsGainAndZoomOnly() throws Exception {
        PaScanner session = new PaScanner();
        session.settings = new SxCProbe("SX-4C 0001");
        session.setColorEnabled(true);
        session.setPrf(3);

        session.applyConfig(new JSONObject("{'gain':60,'zoom':2,'bd_PRF':'9','bc_simplify':'1'}"));
        assertEquals(60, session.getPower());
        assertEquals(2, session.getLevel());
        assertEquals(BaseDevice.MODE_COLOR, session.getMode());
        assertEquals(3, session.colorParams.getPrf());

        // A preset without those keys changes nothing.
        session.applyConfig(new JSONObject("{'dr':'4'}"));
        assertEquals(60, session.getPower());
        assertEquals(2, session.getLevel());
    }

    @Test
    public void modeFollowsColourAndDoppler() {
        PaScanner session = new PaScanner();
        assertEquals(BaseDevice.MODE_B, session.getMode());
        assertEquals(BaseDevice.MODE_B, session.getState());

        session.setColorEnabled(true);
        assertEquals(BaseDevice.MODE_COLOR, session.getMode());
        assertEquals(BaseDevice.MODE_COLOR, session.getState());

        session.setDopplerEnabled(true, 40);
        assertEquals(BaseDevice.MODE_PW, session.getMode());
        assertEquals(BaseDevice.MODE_PW, session.getState());
        assertEquals(40, session.dopplerParams.getLine());
        // In PW the PRF is the gate's, and the colour box keeps its own.
        session.setPrf(4);
        assertEquals(4, session.dopplerParams.getPrf());
        assertEquals(0, session.colorParams.getPrf());

        // Doppler off with -1 leaves the gate where it was; mode index 1 is power.
        session.setDopplerEnabled(false, -1);
        session.setModeIndex(1);
        assertEquals(BaseDevice.MODE_POWER, session.getState());
        assertEquals(40, session.dopplerParams.getLine());

        session.setColorEnabled(false);
        session.setModeIndex(0);
        assertEquals(BaseDevice.MODE_B, session.getState());
    }
}
