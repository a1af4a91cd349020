package com.calnozo.wirelessusg4;

import static com.calnozo.wirelessusg4.MainActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import com.calnozo.wirelessusg4.view.BaseImageView2;
import com.calnozo.wirelessusg4.view.CompositeView;
import com.calnozo.wirelessusg4.view.MarkPanelView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import standin.ProbeStandIn;

/**
 * The imaging controls of the started app, live on the probe stand-in (an SL-3): the gestures on
 * the image's icons, the TGC popup and dual view.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImagingControlsJobTest {
    ProbeStandIn standIn = new ProbeStandIn("SL-3 0001");
    ActivityController<MainActivity> app;
    MainActivity screen;

    @Before
    public void setUp() throws Exception {
        app = StartedApp.start(standIn);
        screen = StartedApp.live(app);
    }

    @After
    public void tearDown() {
        if (app != null) StartedApp.stop(app);
        standIn.stop();
    }

    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void gainDragBGainAndDepthSwipeReachTheProbe() throws Exception {
        int gain = AppConfig.getGain();
        // a steady drag to the right: a step of +2 each 20 px passed, three here
        touch(screen.focusIcon, MotionEvent.ACTION_DOWN, 10, 10);
        touch(screen.focusIcon, MotionEvent.ACTION_MOVE, 35, 10);
        touch(screen.focusIcon, MotionEvent.ACTION_MOVE, 60, 10);
        touch(screen.focusIcon, MotionEvent.ACTION_MOVE, 85, 10);
        touch(screen.focusIcon, MotionEvent.ACTION_UP, 85, 10);
        waitFor("the probe's gain +6", () -> Math.abs(standIn.gain() - (gain + 6)) <= 1
                && screen.gainLabel.getText().toString().equals("" + (gain + 6)));

        screen.findViewById(AppResources.ViewIds.bGainButton).performClick();
        waitFor("the probe's gain +10", () -> Math.abs(standIn.gain() - (gain + 16)) <= 1);

        // a swipe up goes one depth level back, a swipe down one deeper (the probe's preset starts
        // it at the deepest)
        int zoom = standIn.zoom;
        touch(screen.scaleIcon, MotionEvent.ACTION_DOWN, 10, 60);
        touch(screen.scaleIcon, MotionEvent.ACTION_UP, 10, 10);
        waitFor("the probe a level back", () -> standIn.zoom == zoom - 1);
        touch(screen.scaleIcon, MotionEvent.ACTION_DOWN, 10, 10);
        touch(screen.scaleIcon, MotionEvent.ACTION_UP, 10, 60);
        waitFor("the probe deeper again", () -> standIn.zoom == zoom
                && screen.depthLabel.getText().toString().equals("" + (float) ProbeStandIn.ZOOM_DEPTHS[zoom]));
    }

    @Test
    public void tgcSlidersSetTheirDepthsGainAndResetToTheMiddle() {
        screen.findViewById(AppResources.ViewIds.tgcButton).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((SeekBar) popup.getContentView().findViewById(R.id.tgcSeekBar3)).setProgress(200);
        ((SeekBar) popup.getContentView().findViewById(R.id.tgcSeekBar8)).setProgress(20);
        assertEquals(200, AppConfig.getTgc(2));
        assertEquals(20, AppConfig.getTgc(7));
        assertEquals(127, AppConfig.getTgc(0));

        popup.getContentView().findViewById(R.id.tgcResetButton).performClick();
        assertEquals(127, AppConfig.getTgc(2));
        assertEquals(127, AppConfig.getTgc(7));
    }

    @Test
    public void dualViewShowsTheFramesInTheCompositeViewUntilPressedAgain() throws Exception {
        screen.findViewById(AppResources.ViewIds.dualViewButton).performClick();
        waitFor("the composite view", () -> BaseImageView2.getCurrent() instanceof CompositeView);
        screen.findViewById(AppResources.ViewIds.dualViewButton).performClick();
        waitFor("the single view", () -> BaseImageView2.getCurrent() instanceof MarkPanelView);
    }
}
