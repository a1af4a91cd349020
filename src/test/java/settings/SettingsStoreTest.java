package settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import ultrasound.DeviceHub;

/** The preset list and exam type as MainActivity reads them for the probe DeviceHub picked. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SettingsStoreTest {

    @After
    public void tearDown() {
        DeviceHub.instance = null;
    }

    @Test
    public void presetsOfThePickedProbeAndTheExamChosenForIt() {
        DeviceHub.instance = new DeviceHub(RuntimeEnvironment.getApplication());
        DeviceHub.instance.setModelLists(new String[]{"SL-3"}, null);
        DeviceHub.instance.device = DeviceHub.instance.parseDevice("SL-3 0001");
        SettingsStore.init(RuntimeEnvironment.getApplication());
        SettingsStore store = SettingsStore.getInstance(null);

        assertEquals(Arrays.asList("thyroid", "smallParts", "pediatrics", "vascular", "carotid", "breast", "msk"),
                store.getPresetNames("SL-3 0001"));
        assertNull("another model", store.getPresetNames("SL-2 0001"));
        assertEquals("thyroid", store.getCurrentPreset("SL-3 0001"));

        store.setExamType("SL-3 0001", "msk");
        assertEquals("msk", store.getCurrentPreset("SL-3 0001"));
        assertEquals(40, store.getPreset("SL-3", "msk").optInt("gain"));
        // an exam this probe has no preset for falls back to its first
        store.setExamType("SL-3 0001", "cardiac");
        assertEquals("thyroid", store.getDeviceType("SL-3 0001"));

        store.reset();
        assertNull(store.getExamType("SL-3 0001"));
    }
}
