package com.calnozo.wirelessusg4;

import static com.calnozo.wirelessusg4.MainActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

import standin.ColorProbeStandIn;
import standin.ProbeStandIn;

/**
 * The preset list of the started app: the probe's exam types, each applying its preset to the
 * probe, and the user's own exam types, which a long press renames.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PresetsJobTest {
    ProbeStandIn standIn;
    ActivityController<MainActivity> app;

    @After
    public void tearDown() {
        if (app != null) StartedApp.stop(app);
        if (standIn != null) standIn.stop();
    }

    /** The rows of the preset popup the preset button opens. */
    static ListView openPresets(MainActivity screen) {
        screen.findViewById(AppResources.ViewIds.presetButton).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = popup.getContentView().findViewById(R.id.presetList);
        shadowOf(list).populateItems();
        return list;
    }

    static View row(ListView list, String label) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i)).getText().toString().equals(label)) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + label);
    }

    @Test
    public void aPresetAppliesItsGainAndDepthToTheProbe() throws Exception {
        standIn = new ProbeStandIn("SL-3 0001");
        app = StartedApp.start(standIn);
        MainActivity screen = app.get();
        row(openPresets(screen), "MSK").performClick();
        // the SL-3's msk preset: gain 40, depth level 1
        waitFor("the preset on the probe", () -> Math.abs(standIn.gain() - 40) <= 1 && standIn.zoom == 1);
        assertEquals("MSK", screen.averageText.getText().toString());
        assertEquals("msk", settings.SettingsStore.getInstance(null).getExamType(standIn.id));
    }

    @Test
    public void aLongPressRenamesTheUsersExamType() throws Exception {
        standIn = new ColorProbeStandIn("DW-L1 0001");
        app = StartedApp.start(standIn);
        MainActivity screen = app.get();
        View user = row(openPresets(screen), "User 1");
        long now = SystemClock.uptimeMillis();
        user.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        PopupWindow edit = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((EditText) edit.getContentView().findViewById(R.id.edit_label_text)).setText("Neck");
        edit.getContentView().findViewById(R.id.edit_label_ok).performClick();

        row(openPresets(screen), "Neck");
        assertEquals("Neck", screen.fileAdapter.resolveLabel("Users1"));
    }
}
