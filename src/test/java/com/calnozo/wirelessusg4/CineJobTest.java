package com.calnozo.wirelessusg4;

import static com.calnozo.wirelessusg4.MainActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.calnozo.wirelessusg4.view.BaseImageView2;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

import app.model.ReportBundle;
import standin.ProbeStandIn;

/**
 * The cine of the started app: the frames kept while live, played back once frozen and stepped
 * through by swiping the image.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CineJobTest {
    ProbeStandIn standIn = new ProbeStandIn("SL-3 0001");
    ActivityController<MainActivity> app;

    @After
    public void tearDown() {
        if (app != null) StartedApp.stop(app);
        standIn.stop();
    }

    static void swipe(View view, float from, float to) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, from, 50, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, to, 50, 0));
    }

    @Test
    public void playbackStepsThroughTheKeptFramesAndASwipeStepsOne() throws Exception {
        app = StartedApp.start(standIn);
        MainActivity screen = app.get();
        screen.freezeIcon.performClick();
        waitFor("frames", () -> screen.playlistItems.size() >= 8);
        screen.freezeIcon.performClick();
        waitFor("the frozen probe", () -> !screen.busy && !standIn.running);
        List<ReportBundle> kept = new ArrayList<>(screen.playlistItems);
        int last = kept.size() - 1;

        screen.findViewById(AppResources.ViewIds.playButton).performClick();
        assertTrue(screen.playing);
        waitFor("the playback to start over", () -> BaseImageView2.getCurrent().bundle != kept.get(last));
        List<Integer> shown = new ArrayList<>();
        waitFor("the end of the playback", () -> {
            int index = kept.indexOf(BaseImageView2.getCurrent().bundle);
            if (shown.isEmpty() || shown.get(shown.size() - 1) != index) shown.add(index);
            return !screen.playing && index == last;
        });
        // from the first kept frame on, in order, to the last
        for (int i = 1; i < shown.size(); i++) assertTrue(shown.toString(), shown.get(i) > shown.get(i - 1));
        assertTrue(shown.toString(), shown.size() > 2 && shown.get(0) < last / 2);
        assertEquals(kept, screen.playlistItems);
        assertFalse(screen.playIcon.isSelected());

        // a swipe to the right steps one frame back, one to the left one on
        View image = BaseImageView2.getCurrent().touchView;
        swipe(image, 10, 200);
        waitFor("the frame before", () -> BaseImageView2.getCurrent().bundle == kept.get(last - 1));
        swipe(image, 200, 10);
        waitFor("the last frame", () -> BaseImageView2.getCurrent().bundle == kept.get(last));
    }
}
