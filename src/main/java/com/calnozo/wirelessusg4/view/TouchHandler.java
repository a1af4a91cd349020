/*
 * Interprets touches on a ColorScalePanel's image view in two ways, chosen by
 * GridContext.displayMode. In mode 0 it reports which screen half was touched, sends messages for
 * horizontal swipes to the panel's handler and counts fingers for a pinch distance, keeping those
 * counters on the panel. In any other mode it edits the region stored in AppConfig: a touch near a
 * corner drags that corner, and a plain drag either pans the image or, when the panel shows size,
 * resizes the region symmetrically. Lifting the finger after a measuring gesture steps the angle
 * index. Each gesture is measured from a snapshot of the region taken when a finger goes down.
 */
package com.calnozo.wirelessusg4.view;

import android.graphics.PointF;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;

import com.calnozo.wirelessusg4.AppConfig;
import com.calnozo.wirelessusg4.MyApplication;

import app.dicom.ArraySorter;

import java.util.Date;

public class TouchHandler implements View.OnTouchListener {
    public final ColorScalePanel panel;
    public Date gestureStartTime;
    public boolean swiping;
    /**
     * While true, a drag neither pans nor resizes, and the finger lift steps the angle index;
     * every lift clears it.
     */
    public boolean measuring;
    /**
     * Finger count outside mode 0; mode 0 counts on panel.pointerCount instead.
     */
    public int pointerCount;
    public float downX;
    public float downY;
    public float firstFingerX;
    public float firstFingerY;
    public float secondFingerX;
    public float secondFingerY;
    /**
     * Allows a single-finger pan or resize; cleared when a second finger lands, and set again by
     * ResetDraggingThread after one lifts.
     */
    public boolean dragging = false;
    /**
     * Region values from AppConfig captured when a finger goes down or lifts; moves add their
     * offsets to these rather than to the live values, so offsets never compound.
     */
    public int savedLeft, savedTop, savedHeight, savedRight;
    /**
     * -1 when no corner was hit, otherwise 1 to 4 for the corner found by the last ACTION_DOWN, in
     * the order they are tested there.
     */
    public int hitRegion = -1;
    public boolean touchActive = false;

    public TouchHandler(final ColorScalePanel panel) {
        this.panel = panel;
        this.pointerCount = 0;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // Mode 0 consumes every event and never touches the region.
        if (GridContext.displayMode == 0) {

            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    Message message = new Message();

                    // Tell the host which half of the screen this viewer sits in
                    int[] location = new int[2];
                    panel.imageView.getLocationOnScreen(location);
                    // A view whose left edge is at or beyond the content view's midpoint counts as
                    // the right half; e.g. with a 1000 px wide content view, x = 500 sends 8197.
                    if (location[0] >= GridContext.contentView.getWidth() / 2) {
                        message.what = 8197;
                    } else {

                        message.what = 8196;
                    }

                    panel.handler.sendMessage(message);

                    panel.touchStartX = event.getX();
                    panel.touchStartY = event.getY();
                    panel.pointerCount = 1;

                    // Returning true for the down event keeps the rest of the gesture coming to
                    // this listener.
                    return true;
                case MotionEvent.ACTION_UP:

                    // Only a mostly horizontal move produces a message, so a vertical move, a tie
                    // or no move at all sends nothing.
                    float deltaX = event.getX() - panel.touchStartX;
                    float deltaY = event.getY() - panel.touchStartY;

                    // Horizontal swipe: positive and negative directions send different messages
                    if (Math.abs(deltaX) > Math.abs(deltaY)) {
                        if (deltaX > 0) {
                            message = new Message();
                            message.what = 8193;
                            panel.handler.sendMessage(message);
                        } else {
                            message = new Message();
                            message.what = 8194;
                            panel.handler.sendMessage(message);

                        }
                    }

                    panel.touchStartX = 0;
                    panel.touchStartY = 0;
                    panel.pointerCount = 0;

                    return true;

                case MotionEvent.ACTION_POINTER_DOWN:
                    panel.pointerCount++;

                    // Distance is taken only when exactly the second finger lands, from pointer
                    // indices 0 and 1; e.g. fingers at (0,0) and (30,40) give 50.
                    if (panel.pointerCount == 2) {
                        this.firstFingerX = event.getX(0);
                        this.firstFingerY = event.getY(0);
                        this.secondFingerX = event.getX(1);
                        this.secondFingerY = event.getY(1);
                        panel.pinchDistance = (float) Math.sqrt(Math.pow(this.secondFingerX - this.firstFingerX, 2) + Math.pow(this.secondFingerY - this.firstFingerY, 2));
                    }
                    break;

                case MotionEvent.ACTION_POINTER_UP:
                    panel.pointerCount--;
                    break;
            }
            return true;

        }

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_POINTER_DOWN:
                // A further finger re-snapshots the region, restarts the baseline at pointer 0
                // and, once two or more are down, stops single-finger dragging.
                pointerCount++;
                this.downX = event.getX(0);
                this.downY = event.getY(0);
                this.savedLeft = AppConfig.getRoiLeft();
                this.savedRight = AppConfig.getRoiRight();
                this.savedTop = AppConfig.getRoiTop();
                this.savedHeight = AppConfig.getRoiHeight();
                this.firstFingerX = event.getX(0);
                this.firstFingerY = event.getY(0);
                this.secondFingerX = event.getX(1);
                this.secondFingerY = event.getY(1);
                this.gestureStartTime = new Date();
                if (pointerCount > 1) {
                    this.dragging = false;
                }
                break;

            case MotionEvent.ACTION_DOWN:


                Message message = new Message();


                int[] location = new int[2];
                panel.imageView.getLocationOnScreen(location);
                if (location[0] >= GridContext.contentView.getWidth() / 2) {
                    message.what = 8197;
                } else {

                    message.what = 8196;
                }

                panel.handler.sendMessage(message);


                // Snapshot against which later moves are measured.
                this.savedLeft = AppConfig.getRoiLeft();
                this.savedRight = AppConfig.getRoiRight();
                this.savedTop = AppConfig.getRoiTop();
                this.savedHeight = AppConfig.getRoiHeight();
                this.downX = event.getX();
                this.downY = event.getY();


                int depth = AppConfig.getDepth();


                // Corners of the region in image coordinates, mapped to the screen
                PointF c0 = new PointF((float) this.savedLeft, (float) (this.savedTop + this.savedHeight));
                PointF c1 = new PointF((float) this.savedRight, (float) (this.savedTop + this.savedHeight));
                PointF c2 = new PointF((float) this.savedLeft, (float) this.savedTop);
                PointF c3 = new PointF((float) this.savedRight, (float) this.savedTop);

                c0 = GridContext.scanConverter.toScreen(c0, depth);
                c1 = GridContext.scanConverter.toScreen(c1, depth);
                c2 = GridContext.scanConverter.toScreen(c2, depth);
                c3 = GridContext.scanConverter.toScreen(c3, depth);

                double d0 = Math.sqrt((c0.x - this.downX) * (c0.x - this.downX) + (c0.y - this.downY) * (c0.y - this.downY));
                double d1 = Math.sqrt((c1.x - this.downX) * (c1.x - this.downX) + (c1.y - this.downY) * (c1.y - this.downY));
                double d2 = Math.sqrt((c2.x - this.downX) * (c2.x - this.downX) + (c2.y - this.downY) * (c2.y - this.downY));
                double d3 = Math.sqrt((c3.x - this.downX) * (c3.x - this.downX) + (c3.y - this.downY) * (c3.y - this.downY));

                // A corner counts as hit within 5 pt of the touch; tests run c0 to c3 and the
                // first hit wins, so on a small region overlapping corners resolve to the lower
                // number. Region 1 is left at top plus height, 2 right at top plus height, 3 left
                // at top, 4 right at top.
                if (d0 < MyApplication.getPtToPx() * 5.0f) {
                    this.hitRegion = 1;
                } else if (d1 < MyApplication.getPtToPx() * 5.0f) {
                    this.hitRegion = 2;
                } else if (d2 < MyApplication.getPtToPx() * 5.0f) {
                    this.hitRegion = 3;
                } else if (d3 < MyApplication.getPtToPx() * 5.0f) {
                    this.hitRegion = 4;
                } else {
                    this.hitRegion = -1;
                }


                // A fresh down resets the count to one whatever came before, and enables dragging
                // at once.
                pointerCount = 1;
                this.dragging = true;
                this.touchActive = true;
                break;


            case MotionEvent.ACTION_POINTER_UP:
                pointerCount--;
                // When one finger remains, the baseline moves to it, taking the other of indices 0
                // and 1 from the one lifting, so the drag continues from that finger without a
                // jump. Dragging is re-enabled 100 ms later by a separate thread.
                if (this.pointerCount == 1) {
                    int remaining = event.getActionIndex() == 0 ? 1 : 0;
                    this.downX = event.getX(remaining);
                    this.downY = event.getY(remaining);
                    this.savedLeft = AppConfig.getRoiLeft();
                    this.savedRight = AppConfig.getRoiRight();
                    this.savedTop = AppConfig.getRoiTop();
                    this.savedHeight = AppConfig.getRoiHeight();
                    (new ResetDraggingThread(this)).start();
                    return false;
                }
                break;

            case MotionEvent.ACTION_UP:

                // A measuring lift picks the next or previous angle by value rather than by index.
                if (this.measuring) {
                    float endX = event.getX();
                    float endY = event.getY();

                    double travel = Math.sqrt((endX - downX) * (endX - downX) + (endY - downY) * (endY - downY));

                    final int N = AppConfig.getAngleCount();
                    int[] sortedAngles = new int[N];
                    int[] reverseAngleMap = new int[N];
                    for (int i = 0; i < N; i++) {
                        sortedAngles[i] = AppConfig.getAngle(i);
                    }
                    ArraySorter.sort(sortedAngles);

                    // reverseAngleMap[k] is the original index of the k-th smallest angle; with
                    // equal angles, each of those sorted positions maps to the first matching
                    // index. E.g. angles {30, 10, 20} sort to {10, 20, 30} and map to {1, 2, 0}.
                    for (int i = 0; i < N; i++) {
                        for (int j = 0; j < N; j++) {
                            if (sortedAngles[i] == AppConfig.getAngle(j)) {
                                reverseAngleMap[i] = j;
                                break;
                            }
                        }
                    }

                    int currentAngle = AppConfig.getAngleIndex();
                    // Sorted position of the current index, defaulting to the middle when the
                    // index is not found in the map.
                    int i = N / 2;
                    for (int j = 0; j < N; j++) {
                        if (currentAngle == reverseAngleMap[j]) {
                            i = j;
                            break;
                        }
                    }

                    // Step one position in the sorted order, following the swipe direction
                    if (endX < downX) {
                        i--;
                    } else if (endX > downX) {
                        i++;
                    }


                    // Clamped to 0..N-1, so a swipe at either end keeps the end angle. In the
                    // example, index 2 (angle 20) sits at position 1; a right swipe moves to
                    // position 2 and sets index 0 (angle 30), and a second right swipe stays
                    // there.
                    if (i < 0)
                        i = 0;
                    AppConfig.setAngleIndex(reverseAngleMap[i > N - 1 ? N - 1 : i]);

                }
                // Every lift clears the gesture flags; hitRegion is kept until the next
                // ACTION_DOWN.
                panel.imageView.setTouching(false);
                this.swiping = false;
                this.measuring = false;
                this.dragging = false;
                this.touchActive = false;
                break;

            case MotionEvent.ACTION_MOVE:

                // Corner drag: the down point and the current point are both mapped to image
                // coordinates, and half their difference, truncated toward zero, moves the two
                // edges meeting at the hit corner while the other two stay at the snapshot. E.g.
                // hitRegion 2 with dx 40 and dy -10 puts right at savedRight + 20 and the
                // top-plus-height edge 5 higher in image y.
                if (this.hitRegion > 0) {
                    float newX = event.getX();
                    float newY = event.getY();


                    PointF screenPoint1 = new PointF(this.downX, this.downY);
                    PointF panelPoint1 = GridContext.scanConverter.toImage(screenPoint1);


                    PointF screenPoint2 = new PointF(newX, newY);
                    PointF panelPoint2 = GridContext.scanConverter.toImage(screenPoint2);


                    int dx = (int) (panelPoint2.x - panelPoint1.x);
                    int dy = (int) (panelPoint2.y - panelPoint1.y);

                    if (this.hitRegion == 1 || this.hitRegion == 3) {
                        AppConfig.setRoiHorizontal(this.savedLeft + (dx / 2), this.savedRight, true);
                    } else if (this.hitRegion == 2 || this.hitRegion == 4) {
                        AppConfig.setRoiHorizontal(this.savedLeft, this.savedRight + (dx / 2), true);
                    }

                    if (this.hitRegion == 1 || this.hitRegion == 2) {
                        AppConfig.setRoiVertical(this.savedTop, this.savedTop + this.savedHeight + (dy / 2), true);
                    } else if (this.hitRegion == 3 || this.hitRegion == 4) {
                        AppConfig.setRoiVertical(this.savedTop + (dy / 2), this.savedTop + this.savedHeight, true);
                    }

                } else if (!this.measuring && this.dragging) {
                    float newX = event.getX();
                    float newY = event.getY();


                    PointF screenPoint1 = new PointF(this.downX, this.downY);
                    PointF panelPoint1 = GridContext.scanConverter.toImage(screenPoint1);


                    PointF screenPoint2 = new PointF(newX, newY);
                    PointF panelPoint2 = GridContext.scanConverter.toImage(screenPoint2);


                    int dx = (int) (panelPoint2.x - panelPoint1.x);
                    int dy = (int) (panelPoint2.y - panelPoint1.y);
                    // With size shown, dx = 10 moves left by +5 and right by -5, and a positive dy
                    // spreads top and bottom apart by dy/2 each, but only while savedHeight + dy
                    // stays above 20.
                    if (panel.showSize) {
                        AppConfig.setRoiHorizontal(this.savedLeft + (dx / 2), this.savedRight - (dx / 2), true);

                        if (this.savedHeight + dy > 20) {
                            AppConfig.setRoiVertical(this.savedTop - (dy / 2), this.savedTop + this.savedHeight + (dy / 2), true);
                        }
                    } else {
                        // Panning uses the step since the previous move and then resets the
                        // baseline, whereas resizing always measures from the down point.
                        panel.imageView.pan(dx, dy, false);
                        this.downX = newX;
                        this.downY = newY;
                    }
                }
                break;
        }
        // Outside mode 0, events are reported as not consumed.
        return false;
    }
}
