/*
 * Handles touches on the colour overlay in two modes, chosen by AppConfig.isRoiEditEnabled on
 * every event. Outside ROI editing, it sends the viewer's handler a side message on finger down
 * and a left or right swipe message on finger up. In ROI editing, ACTION_DOWN takes a snapshot of
 * the ROI from AppConfig and uses hit testing to decide whether the gesture drags the corner at
 * (left, top+height), the steering handle, or the whole box. Each ACTION_MOVE then rewrites the
 * ROI in AppConfig from that snapshot and the finger's offset in image coordinates. Pointer
 * changes take a new snapshot and pause panning, which DelayedResetThread later resumes through
 * setPanning.
 */
package com.calnozo.wirelessusg4.view;

import android.graphics.PointF;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;

import com.calnozo.wirelessusg4.AppConfig;
import com.calnozo.wirelessusg4.MyApplication;

import java.util.Date;

public class ScanViewerTouchHandler implements View.OnTouchListener {

    public final ScanViewer scanViewer;
    public float pinchX0;
    public float pinchY0;
    public float pinchX1;
    public float pinchY1;
    /**
     * Finger position in view pixels that MOVE deltas are measured from; it is reset on DOWN and
     * on every pointer change.
     */
    public float startX;
    public float startY;
    /**
     * ROI snapshot taken together with startX/startY. Corner drags, resizes and moves are computed
     * from it rather than from the live ROI, so each MOVE replaces the previous one instead of
     * adding to it.
     */
    public int savedLeft;
    public int savedRight;
    public int savedTop;
    public int savedHeight;
    public int pointerCount;
    public Date pinchStartTime;
    /**
     * Gesture mode fixed on ACTION_DOWN. MOVE checks cornerDrag, then rotateDrag, then panning, so
     * the first true one wins.
     */
    public boolean cornerDrag;
    public boolean rotateDrag;
    public boolean touching;
    /**
     * Cleared when a second finger lands and set back by DelayedResetThread.
     */
    public boolean panning;

    public ScanViewerTouchHandler(final ScanViewer scanViewer) {
        this.scanViewer = scanViewer;
        touching = false;
        pointerCount = 0;
        panning = false;
    }

    /**
     * Called by DelayedResetThread from its own thread 100 ms after a pointer lifts.
     */
    public static void setPanning(ScanViewerTouchHandler touchHandler, boolean panning) {
        touchHandler.panning = panning;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if(!AppConfig.isRoiEditEnabled())
        {
            // The action is compared unmasked here, so secondary-pointer events fall to default.
            switch(event.getAction())
            {
                // 當按下螢幕時(滑動起點)
                case MotionEvent.ACTION_DOWN:
                {
                    Message msg0 = new Message();
                    int location[] = new int[2];

                    scanViewer.imageFrame.getLocationOnScreen(location);
                    // Sends 0x2005 when imageFrame starts at or right of the middle of
                    // GridContext.parentView, else 0x2004; with a 1600 px parent, a frame at x 800
                    // sends 0x2005.
                    if (location[0] >= GridContext.parentView.getWidth()/2){
                        msg0.what = 0x2005;
                        scanViewer.handler.sendMessage(msg0);
                    }
                    else {
                        msg0.what = 0x2004;
                        scanViewer.handler.sendMessage(msg0);
                    }

                    scanViewer.touchStartX = event.getX();
                    scanViewer.touchStartY = event.getY();
                    break;
                }
                // 按下螢幕後輕觸滑動時(滑動範圍+終點位置)
                case MotionEvent.ACTION_MOVE:

                    break;
                // 放開螢幕時(滑動結束點)
                case MotionEvent.ACTION_UP:
                    float touchEndX = event.getX();
                    float touchEndY = event.getY();

                    // 判斷 向左 or 向右 滑動
                    if(Math.abs(touchEndX - scanViewer.touchStartX) > Math.abs(touchEndY - scanViewer.touchStartY))
                    {

                        if((touchEndX - scanViewer.touchStartX) > 0)	// 向右
                        {
                            Message msg = new Message();
                            msg.what = 0x2001;//右
                            scanViewer.handler.sendMessage(msg);
                        }
                        else
                        {
                            Message msg = new Message();
                            msg.what = 0x2002;//左
                            scanViewer.handler.sendMessage(msg);

                        }
                    }

                    // The start is cleared after every UP, whether or not a message was sent.
                    scanViewer.touchStartX = 0;
                    scanViewer.touchStartY = 0;
                    break;

                default:
                    break;
            }
            // Consuming every event in this mode keeps MOVE and UP arriving after DOWN.
            return true;
        }
        // The mask strips the pointer index, so POINTER_DOWN and POINTER_UP match for any finger.
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                savedLeft = AppConfig.getRoiLeft();
                savedRight = AppConfig.getRoiRight();
                savedTop = AppConfig.getRoiTop();
                savedHeight = AppConfig.getRoiHeight();
                startX = event.getX();
                startY = event.getY();
                touching = true;
                pointerCount = 1;
                panning = true;
                int imgZoom = AppConfig.getImageZoom();
                // Corner hit test: the ROI point is mapped to view pixels at the current zoom, and
                // a touch within 5 pt of it, converted by getPtToPx, starts a corner drag.
                PointF corner = new PointF(savedLeft, savedTop + savedHeight);
                corner = GridContext.imageMapper.toViewPoint(corner, imgZoom);
                if (Math.sqrt((corner.x - startX)*(corner.x - startX) + (corner.y - startY)*(corner.y - startY)) < MyApplication.getPtToPx() * 5)
                    cornerDrag = true;
                else
                    cornerDrag = false;
                // The steering handle exists only for linear probes. It sits 3 pt below the mapped
                // midpoint of the box's lower edge, and a touch within 5 pt of that spot starts a
                // rotate drag. The midpoint uses integer division, so left 101 and right 300 give
                // 200.
                if (AppConfig.isLinearProbe()) {
                    PointF c2 = new PointF((savedLeft+savedRight)/2,savedTop+savedHeight);
                    c2 = GridContext.imageMapper.toViewPoint(c2,imgZoom);
                    if (Math.sqrt(Math.pow(c2.x-startX,2)+Math.pow(c2.y+MyApplication.getPtToPx()*3-startY,2)) < MyApplication.getPtToPx()*5)
                        rotateDrag = true;
                    else
                        rotateDrag = false;
                } else
                    rotateDrag = false;
                break;
            // UP and CANCEL only clear touching; the mode flags stay until the next DOWN.
            case MotionEvent.ACTION_UP:
                touching = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                touching = false;
                break;
            // When back to one finger, the drag restarts from the remaining finger with a fresh ROI snapshot,
            // so the ROI does not jump. Panning stays off until DelayedResetThread turns it back
            // on after 100 ms.
            case MotionEvent.ACTION_POINTER_UP:
                if (--pointerCount == 1) {
                    // With two pointers, the one left is index 1 when index 0 lifted, else index
                    // 0.
                    int remaining = event.getActionIndex() == 0 ? 1 : 0;
                    startX = event.getX(remaining);
                    startY = event.getY(remaining);
                    savedLeft = AppConfig.getRoiLeft();
                    savedRight = AppConfig.getRoiRight();
                    savedTop = AppConfig.getRoiTop();
                    savedHeight = AppConfig.getRoiHeight();
                    (new DelayedResetThread(this)).start();
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Every extra finger restarts the drag from pointer 0 with a fresh ROI snapshot,
                // so later MOVE events are measured from this moment.
                ++pointerCount;
                startX = event.getX(0);
                startY = event.getY(0);
                savedLeft = AppConfig.getRoiLeft();
                savedRight = AppConfig.getRoiRight();
                savedTop = AppConfig.getRoiTop();
                savedHeight = AppConfig.getRoiHeight();
                pinchX0 = event.getX(0);
                pinchY0 = event.getY(0);
                pinchX1 = event.getX(1);
                pinchY1 = event.getY(1);
                pinchStartTime = new Date();
                double pinchDist = Math.sqrt(Math.pow(event.getX(0)-event.getX(1),2)+Math.pow(event.getY(0)-event.getY(1),2));
                // With two or more fingers panning stops, so MOVE leaves the box alone unless a
                // corner or rotate drag is active.
                if (pointerCount > 1)
                    panning = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // The start and current finger points are mapped to image coordinates, and their
                // difference, truncated to int, resizes the box symmetrically about its centre.
                if (cornerDrag) {
                    float x = event.getX();
                    float y = event.getY();
                    PointF start = new PointF(startX, startY);
                    PointF ptStartLSelected = GridContext.imageMapper.toImagePoint(start);
                    PointF current = new PointF(x, y);
                    PointF ptEndLSelected = GridContext.imageMapper.toImagePoint(current);
                    int deltaX = (int) (ptEndLSelected.x-ptStartLSelected.x);
                    int deltaY = (int) (ptEndLSelected.y-ptStartLSelected.y);
                    // The width shrinks as the finger moves right: savedLeft 100, savedRight 300
                    // and deltaX 40 give 120 to 280. deltaX / 2 is integer division, so 5 becomes
                    // 2.
                    AppConfig.setRoiHorizontal(savedLeft + deltaX / 2, savedRight - deltaX / 2, true);
                    // The height changes only while the new height would exceed 20; savedTop 50,
                    // savedHeight 100 and deltaY 20 give 40 to 160.
                    if (savedHeight + deltaY > 20)
                        AppConfig.setRoiVertical(savedTop - deltaY / 2, savedTop + savedHeight + deltaY / 2, true);
                } else if (rotateDrag) {
                    float x = event.getX();
                    float y = event.getY();
                    double adjX = x - startX;
                    double adjY = y - startY;
                    double norm = Math.sqrt(adjX*adjX + adjY*adjY);
                    // Only downward drags steer, and upward or flat moves are ignored. alpha is
                    // the cosine of the drag's angle from +x, so acos gives a value between 0 and
                    // π.
                    if (adjY > 0) {
                        double alpha = adjX / norm;
                        // Angles up to π/3 give -7, up to 2π/3 give 0, and below π give 7; a
                        // boundary value goes to the earlier branch. A drag of (+10, +10) has
                        // angle π/4 and gives -7.
                        int scanDirection = 0;
                        //0 <= θ <= π/3
                        if (0 <= Math.acos(alpha) && Math.acos(alpha) <= Math.PI / 3)
                            scanDirection = -7;
                         //π/3 <= θ <= 2π/3
                        else if (Math.PI / 3 <= Math.acos(alpha) && Math.acos(alpha) <= Math.PI * 2 / 3)
                            scanDirection = 0;
                         //2π/3 <= θ < π
                        else if (Math.PI * 2 / 3 <= Math.acos(alpha) && Math.acos(alpha) < Math.PI)
                            scanDirection = 7;
                        // Unlike the other drags, this reads the live ROI, not the snapshot. Its
                        // centre is mapped to view pixels and steered, then the box is rebuilt
                        // around the steered centre with its old width and height, rounding by
                        // adding 0.5.
                        int imgZoom1 = AppConfig.getImageZoom();
                        int left = AppConfig.getRoiLeft();
                        int right = AppConfig.getRoiRight();
                        int top = AppConfig.getRoiTop();
                        int height = AppConfig.getRoiHeight();
                        PointF ptOrgInIcat = new PointF((float)(left+right)/2, top + height / 2.0F);
                        ptOrgInIcat = GridContext.imageMapper.toViewPoint(ptOrgInIcat, imgZoom1);
                        ptOrgInIcat = GridContext.imageMapper.steerPoint(ptOrgInIcat, scanDirection);
                        double halfWidth = (double) (right - left) / 2;
                        left= (int) (ptOrgInIcat.x - halfWidth + 0.5);
                        right = (int) (ptOrgInIcat.x + halfWidth + 0.5);
                        top = (int) (ptOrgInIcat.y - (double) height / 2 + 0.5);
                        // AppConfig's steering code is 1 for -7, 2 for 7 and 0 for straight.
                        int scanDirectionWs = 0;
                        if (scanDirection == -7)
                            scanDirectionWs = 1;
                        else if (scanDirection == 7)
                            scanDirectionWs = 2;
                        AppConfig.setSteerDirection(scanDirectionWs);
                        AppConfig.setRoiHorizontal(left, right, false);
                        AppConfig.setRoiVertical(top, top + height, false);
                    }
                } else if (panning) {
                    float x = event.getX();
                    float y = event.getY();
                    PointF start = new PointF(startX, startY);
                    PointF ptStartLSelected = GridContext.imageMapper.toImagePoint(start);
                    PointF current = new PointF(x, y);
                    PointF ptEndLSelected = GridContext.imageMapper.toImagePoint(current);
                    int deltaX = (int) (ptEndLSelected.x-ptStartLSelected.x);
                    int deltaY = (int) (ptEndLSelected.y-ptStartLSelected.y);
                    // In size mode the signs are the reverse of a corner drag, so moving right
                    // widens the box: 100..300 with deltaX 40 becomes 80..320. The same height
                    // floor of 20 applies.
                    if (scanViewer.sizeState) {
                        AppConfig.setRoiHorizontal(savedLeft - deltaX / 2, savedRight + deltaX / 2, true);
                        if (savedHeight + deltaY > 20)
                            AppConfig.setRoiVertical(savedTop - deltaY / 2, savedTop + savedHeight + deltaY / 2, true);
                    } else {
                        // Otherwise the whole box shifts by the deltas and keeps its size.
                        AppConfig.setRoiHorizontal(savedLeft + deltaX, savedRight + deltaX, false);
                        AppConfig.setRoiVertical(savedTop + deltaY, savedTop + savedHeight + deltaY, false);
                    }
                }
                break;
            default:
                break;
        }
        // Returning false in ROI mode lets colorView's own touch handling run as well.
        return false;
    }

}
