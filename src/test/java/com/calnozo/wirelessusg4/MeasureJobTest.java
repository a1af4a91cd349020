package com.calnozo.wirelessusg4;

import static com.calnozo.wirelessusg4.MainActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.calnozo.wirelessusg4.view.BaseImageView2;
import com.calnozo.wirelessusg4.view.MarkPanelView;
import com.mimero.measurekit.USMarkView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

import app.measure.ArrowLine;
import app.measure.LineMeasure;
import app.measure.MeasureItem;
import app.model.AppSettings;
import standin.ProbeStandIn;

/**
 * Measuring and marking the frozen B image from the started app's buttons, with the probe
 * stand-in: the tools go to the B viewer (MarkPanelView), whose mark view takes the touches.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MeasureJobTest {
    ProbeStandIn standIn;
    ActivityController<MainActivity> started;
    MainActivity screen;
    MarkPanelView viewer;
    USMarkView marks;

    @Before
    public void setUp() throws Exception {
        standIn = new ProbeStandIn("SL-3 0001");
        started = StartedApp.start(standIn);
        screen = StartedApp.frozen(started, standIn);
        viewer = (MarkPanelView) BaseImageView2.getCurrent();
        marks = viewer.markView;
    }

    @After
    public void tearDown() {
        if (started != null) StartedApp.stop(started);
        standIn.stop();
    }

    /** Draws the mark view as the screen does; the texts it writes. */
    static List<String> shownTexts(View view) {
        List<String> texts = new ArrayList<String>();
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
            }
        });
        return texts;
    }

    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    static void tap(View view, float x, float y) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
    }

    /**
     * A finger put on (x0, y0) and slid so that the point the viewer works on, 7 mm up and left of
     * the finger, comes to (x1, y1); what the item holds before the finger lifts.
     */
    static Bitmap drag(View view, MeasureItem.Handle handle, float x1, float y1, LineMeasure item) throws InterruptedException {
        float off = MarkPanelView.TOUCH_OFFSET_PX * 0.7f;
        touch(view, MotionEvent.ACTION_DOWN, handle.x, handle.y);
        Thread.sleep(30); // the viewer takes a move 20 ms after the last
        touch(view, MotionEvent.ACTION_MOVE, x1 + off, y1 + off);
        Bitmap magnifier = item == null ? null : item.bitmap;
        touch(view, MotionEvent.ACTION_UP, x1 + off, y1 + off);
        return magnifier;
    }

    void addLine() {
        screen.findViewById(AppResources.ViewIds.measureButton).performClick();
        DicomJobTest.latestPopup().getContentView().findViewById(AppResources.ViewIds.lineMeasureItem).performClick();
        shownTexts(marks); // the first drawing puts the line's two ends on the image
    }

    @Test
    public void aLineDraggedBetweenTwoPointsShowsItsLengthInMm() throws Exception {
        AppSettings.setMeasureLarge(true);
        addLine();
        LineMeasure line = (LineMeasure) marks.renderer.marks.children.get(0);
        drag(marks, line.startHandle, 30, 20, line);
        Bitmap magnifier = drag(marks, line.endHandle, 190, 140, line);
        // while a finger moves an end, the magnified image around it is shown, and goes with the finger
        assertNotNull(magnifier);
        assertNull(line.bitmap);

        // 200 px on an image whose height shows the probe's depth
        float mm = 200f * ProbeStandIn.ZOOM_DEPTHS[standIn.zoom] / marks.getHeight();
        assertEquals("Length: " + Math.round(mm * 10) / 10.0f + "mm", shownTexts(marks).get(0));
    }

    @Test
    public void textAndArrowMarksAndAMeasureSelectedAndDeletedFromItsMenu() throws Exception {
        screen.findViewById(AppResources.ViewIds.textButton).performClick();
        tap(marks, 60, 60);
        assertEquals(View.VISIBLE, viewer.annotationEditor.getVisibility());
        viewer.annotationEditor.setText("LIVER");
        tap(marks, 300, 200); // a tap beside it ends the typing
        assertEquals("LIVER", marks.renderer.secondaryGroup.children.get(0).getText());
        assertEquals(View.INVISIBLE, viewer.annotationEditor.getVisibility());

        screen.findViewById(AppResources.ViewIds.arrowButton).performClick();
        shownTexts(marks);
        ArrowLine arrow = marks.renderer.primaryGroup.arrows.get(0);
        drag(marks, arrow.end, 250, 150, null);
        assertEquals(250, arrow.end.x, 0.01);
        assertEquals(150, arrow.end.y, 0.01);

        addLine();
        LineMeasure line = (LineMeasure) marks.renderer.marks.children.get(0);
        tap(marks, line.hitArea.x + 5, line.hitArea.y + 5); // its result label selects it
        assertEquals(View.VISIBLE, viewer.markMenuButton.getVisibility());
        viewer.markMenuButton.performClick();
        assertEquals(0, marks.renderer.countItems(1));
        assertTrue(shownTexts(marks).isEmpty());

        screen.findViewById(AppResources.ViewIds.clearMeasureButton).performClick();
        assertEquals(0, marks.renderer.countItems(0));
    }
}
