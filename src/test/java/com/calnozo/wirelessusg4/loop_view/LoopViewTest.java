package com.calnozo.wirelessusg4.loop_view;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LoopViewTest {

    static void drag(LoopView view, float fromY, float toY) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 50, (fromY + toY) / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 50, toY, 0));
    }

    @Test
    public void releasePicksTheItemTheDragBringsToTheCentreGoingRoundTheLoop() {
        LoopView view = new LoopView(RuntimeEnvironment.getApplication());
        List<Integer> picked = new ArrayList<>();
        view.setListener(picked::add);
        view.setItems(Arrays.asList("1", "2", "3", "4", "5", "6", "7", "8", "9", "10"));
        view.setTextSize(18f);
        view.refresh();
        view.setInitPosition(3);
        float step = view.itemHeight;

        // Up by 2.4 items settles two items on; down by 6.6 goes seven back, past the first item.
        drag(view, 300, 300 - 2.4f * step);
        drag(view, 300, 300 + 6.6f * step);
        assertEquals(Arrays.asList(5, 8), picked);
    }
}
