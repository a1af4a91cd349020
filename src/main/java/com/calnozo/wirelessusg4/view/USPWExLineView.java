/*
 * Draws the pulsed-wave sample line as a transparent overlay on a SurfaceView, repainting on a
 * background thread that runs at most once every 20 ms. The line runs along pwData.line with a gap
 * over the gate, short crossbars at gateStart and gateEnd, and, when correctionAngle is nonzero, a
 * bar through the gate center. setData stores a ReportBundle that the draw thread reads on every
 * frame. surfaceCreated starts the loop and surfaceDestroyed stops it and waits for it to finish.
 * Scan-space points go through the ScanView from BaseImageView2, and the crossbars are turned by
 * the steer angle about the line's mapped origin.
 */
package com.calnozo.wirelessusg4.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.dsc.PwData;
import app.dsc.ScanView;
import app.model.ReportBundle;

import com.calnozo.wirelessusg4.AppResources;
import com.calnozo.wirelessusg4.MyApplication;

public class USPWExLineView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
    public SurfaceHolder holder;
    /**
     * Written by the surface callbacks and read by the draw loop on another thread, so it is
     * volatile; that lets the loop see the stop request.
     */
    public volatile boolean running;
    public Thread drawThread;
    /**
     * Holds the canvas from lockCanvas until unlockCanvasAndPost within one loop pass.
     */
    public Canvas currentCanvas;
    /**
     * Stays null until setData is called, and draw paints nothing but a cleared frame while it is
     * null.
     */
    public ReportBundle data = null;

    public USPWExLineView(Context context) {
        super(context);
        holder = getHolder();
        holder.addCallback(this);
        // Asks for a surface with an alpha channel so cleared pixels stay see-through.
        holder.setFormat(PixelFormat.TRANSPARENT);
    }


    /**
     * Only stores the bundle; the draw loop picks it up on its next frame without any invalidate.
     */
    public void setData(ReportBundle data, boolean redraw) {
        this.data = data;
    }

    // Rotates point around anchor by the given angle in degrees.
    public final PointF rotatePoint(PointF point, float degrees, PointF anchor) {
        // This is the standard 2-D rotation of the offset from anchor, then shifted back: point
        // (10,0) about (0,0) by 90 gives roughly (0,10), so positive angles turn from +x toward
        // +y.
        PointF result = new PointF();
        float dx = point.x - anchor.x;
        float dy = point.y - anchor.y;
        double radians = (float)(degrees / 180.0f * Math.PI);
        result.x = (float)(Math.cos(radians) * dx - Math.sin(radians) * dy) + anchor.x;
        result.y = (float)(Math.sin(radians) * dx + Math.cos(radians) * dy) + anchor.y;
        return result;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        try {
            // Wipes the whole canvas to fully transparent so no lines from an earlier frame
            // remain.
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            if (data != null) {
                Paint paint = new Paint();
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(getResources().getColor(AppResources.ColorIds.pwLine));
                // The stroke width is 0.4 times the getPtToPx factor instead of a fixed pixel
                // count.
                paint.setStrokeWidth(MyApplication.getPtToPx() * 0.4f);
                paint.setAntiAlias(true);

                BaseImageView2.ensureInstance();
                ScanView scanView = BaseImageView2.getScanView();
                // Nothing is drawn until a ScanView exists and has a nonzero width.
                if (scanView != null && scanView.getWidth() != 0) {
                    // A missing or differently typed "pw_data" entry throws, and the catch below
                    // abandons the frame.
                    PwData pwData = (PwData)data.header.data.get("pw_data");
                    PointF start = new PointF(pwData.line, 0.0f);
                    PointF end = new PointF(pwData.line, 1.0f);
                    // The visible line spans depth 1 to 510 in scan units; the depth-0 point is
                    // used only as the pivot b.
                    PointF endMax = new PointF(pwData.line, 510.0f);               //最大深度

                    PointF pulseStart = new PointF(pwData.line, pwData.gateStart + 0.0f);                                     //脈波起始
                    // Crossbar ends sit 4 units either side of the line at each gate edge; the
                    // center points at 83-85 sit 8 units either side.
                    PointF pulseLeftStart = new PointF(pulseStart.x - 4.0f, pulseStart.y);                    //脈波左起始
                    PointF pulseRightStart = new PointF(pulseStart.x + 4.0f, pulseStart.y);                   //脈波右起始

                    PointF pulseEnd = new PointF(pwData.line, pwData.gateEnd + 0.0f);                                         //脈波結束
                    PointF pulseLeftEnd = new PointF(pulseEnd.x - 4.0f, pulseEnd.y);                          //脈波左結束
                    PointF pulseRightEnd = new PointF(pulseEnd.x + 4.0f, pulseEnd.y);                         //脈波右結束

                    // For example, gateStart 100 and gateEnd 140 give a center depth of 120.
                    PointF pulseCenter = new PointF(pwData.line, (pwData.gateStart + pwData.gateEnd) / 2.0f);              //脈波中心
                    PointF pulseRightCenter = new PointF(pulseCenter.x + 8.0f, pulseCenter.y);        //脈波右中心
                    PointF pulseLeftCenter = new PointF(pulseCenter.x - 8.0f, pulseCenter.y);         //脈波左中心

                    // The steer angle is truncated to whole degrees, so 12.7 becomes 12.
                    int angle = (int)pwData.steerAngle;
                    int hv = pwData.correctionAngle;

                    PointF b = scanView.mapPointBack(start);

                    // If mapPointBack returns null for the line origin, the frame stays blank.
                    if (b != null) {
                        // Only the line segments are mapped with the steer angle; the crossbar and
                        // center points are mapped without it and then rotated about b by the same
                        // angle in 105-110.
                        PointF s = scanView.transformPoint(end, angle);
                        PointF e = scanView.transformPoint(endMax, angle);
                        PointF ps = scanView.transformPoint(pulseStart, angle);
                        PointF pe = scanView.transformPoint(pulseEnd, angle);
                        PointF ptsl1 = scanView.mapPointBack(pulseLeftStart);
                        PointF ptsl2 = scanView.mapPointBack(pulseLeftEnd);
                        PointF ptsr1 = scanView.mapPointBack(pulseRightStart);
                        PointF ptsr2 = scanView.mapPointBack(pulseRightEnd);

                        PointF ptcl = scanView.mapPointBack(pulseLeftCenter);
                        PointF ptcr = scanView.mapPointBack(pulseRightCenter);

                        ptsl1 = rotatePoint(ptsl1, (float)angle, b);
                        ptsr1 = rotatePoint(ptsr1, (float)angle, b);
                        ptsl2 = rotatePoint(ptsl2, (float)angle, b);
                        ptsr2 = rotatePoint(ptsr2, (float)angle, b);
                        ptcl = rotatePoint(ptcl, (float)angle, b);
                        ptcr = rotatePoint(ptcr, (float)angle, b);

                        // b is overwritten only after 105-110 have used the old pivot; it becomes
                        // the midpoint of the two rotated center points, so the correction bar
                        // turns about the gate center.
                        b.x = (ptcl.x + ptcr.x) / 2.0f;
                        b.y = (ptcl.y + ptcr.y) / 2.0f;

                        // The bar is turned by correctionAngle minus 90, so at 90 it stays across
                        // the line, and at 60 it turns by -30 degrees.
                        ptcl = rotatePoint(ptcl, (float)(pwData.correctionAngle - 90), b);
                        ptcr = rotatePoint(ptcr, (float)(pwData.correctionAngle - 90), b);

                        // These two segments run from depth 1 to gateStart and from gateEnd to
                        // 510, leaving the gate itself open.
                        canvas.drawLine(s.x, s.y, ps.x, ps.y, paint);
                        canvas.drawLine(ptsr1.x, ptsr1.y, ptsl1.x, ptsl1.y, paint);
                        canvas.drawLine(ptsr2.x, ptsr2.y, ptsl2.x, ptsl2.y, paint);
                        canvas.drawLine(pe.x, pe.y, e.x, e.y, paint);

                        if (hv != 0) {
                            canvas.drawLine(ptcr.x, ptcr.y, ptcl.x, ptcl.y, paint);
                        }
                    }
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();

            return;
        }
    }

    @Override
    public void run() {
        while (running) {
            // A 20 ms frame budget caps the loop at 50 frames per second; a frame that takes 20 ms
            // or more gets no sleep.
            final long TIME_IN_FRAME = 20;
            long frameStartTime = System.currentTimeMillis();

            currentCanvas = holder.lockCanvas();
            // lockCanvas can return null when no surface is available, and that pass is then
            // skipped.
            if (currentCanvas != null) {
                draw(currentCanvas);
                holder.unlockCanvasAndPost(currentCanvas);
            }
            long took = System.currentTimeMillis() - frameStartTime;
            if(took < TIME_IN_FRAME) {
                try {
                    Thread.sleep(TIME_IN_FRAME - took);
                } catch (InterruptedException e) {
                    // An interrupted sleep is only logged, and the loop keeps going while running
                    // is true.
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void surfaceCreated(@NonNull SurfaceHolder holder) {
        // The flag is set before the thread starts so its first loop check sees true.
        running = true;
        drawThread = new Thread(this);
        drawThread.start();
    }

    /**
     * A size change needs no work because every frame maps its points afresh through the ScanView.
     */
    @Override
    public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
        // The flag is cleared and then the thread is joined, so drawing has ended before this
        // callback returns.
        running = false;
        try {
            drawThread.join();
            drawThread = null;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Repeats the holder setup of the first constructor so an inflated view behaves the same.
     */
    public USPWExLineView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        holder = getHolder();
        holder.addCallback(this);
        holder.setFormat(PixelFormat.TRANSPARENT);
    }

    public USPWExLineView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        holder = getHolder();
        holder.addCallback(this);
        holder.setFormat(PixelFormat.TRANSPARENT);
    }
}
