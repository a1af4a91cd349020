/*
 * Draws the same pulsed-wave sample line on an ordinary View in onDraw on the UI thread. The line
 * runs from depth 0 to bData.depth with a gap over the gate, crossbars at both gate edges, and,
 * when correctionAngle is nonzero, a 64-unit bar through the gate center. setData stores the
 * ReportBundle and can request a repaint. Points are mapped through the ScanView from
 * BaseImageView2, and the crossbars are rotated about the mapped line origin.
 */
package com.calnozo.wirelessusg4.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import app.dsc.BData;
import app.dsc.PwData;
import app.dsc.ScanView;
import app.model.ReportBundle;

import com.calnozo.wirelessusg4.AppResources;

public class USPWLineView extends View {
    public ReportBundle data = null;

    public USPWLineView(Context context) {
        super(context);
    }

    public void setData(ReportBundle data, boolean redraw) {
        this.data = data;

        // When redraw is false, the new bundle shows only on the next repaint triggered elsewhere.
        if (redraw) invalidate();
    }

    // Rotates point around anchor by the given angle in degrees.
    public final PointF rotatePoint(PointF point, float degrees, PointF anchor) {
        // Rotates the offset from anchor and shifts it back; (10,0) about (0,0) by 90 gives
        // roughly (0,10).
        PointF result = new PointF();
        float dx = point.x - anchor.x;
        float dy = point.y - anchor.y;
        double radians = (float)(degrees / 180.0f * Math.PI);
        result.x = (float)(Math.cos(radians) * dx - Math.sin(radians) * dy) + anchor.x;
        result.y = (float)(Math.sin(radians) * dx + Math.cos(radians) * dy) + anchor.y;
        return result;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (data != null) {
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(getResources().getColor(AppResources.ColorIds.pwLine));
            // Uses a fixed 2-pixel stroke rather than one scaled by density.
            paint.setStrokeWidth(2.0f);

            BaseImageView2.ensureInstance();
            ScanView scanView = BaseImageView2.getScanView();
            BData bData = (BData)data.header.data.get("b_data");
            PwData pwData = (PwData)data.header.data.get("pw_data");

            PointF p1 = new PointF((float)pwData.line, 0.0f);
            // The line's far end is the B-mode depth taken from the "b_data" entry.
            PointF p2 = new PointF((float)pwData.line, bData.depth);
            PointF p3 = new PointF((float)pwData.line, pwData.gateStart);
            PointF p4 = new PointF((float)pwData.line, pwData.gateEnd);

            int angle = (int)pwData.steerAngle;

            p1 = scanView.transformPoint(p1, angle);
            p2 = scanView.transformPoint(p2, angle);
            p3 = scanView.transformPoint(p3, angle);
            p4 = scanView.transformPoint(p4, angle);

            // Two segments leave the stretch between gateStart and gateEnd undrawn.
            canvas.drawLine(p1.x, p1.y, p3.x, p3.y, paint);
            canvas.drawLine(p4.x, p4.y, p2.x, p2.y, paint);

            // The transformed line origin is the pivot for the gate marks.
            PointF anchor = p1;

            // Crossbar ends lie 4 units either side of the line at each gate edge; they are mapped
            // with angle 0 and then rotated by the steer angle about the mapped origin, so they
            // tilt with the steered line.
            p1 = new PointF((float)(pwData.line - 4), pwData.gateStart);
            p2 = new PointF((float)(pwData.line + 4), pwData.gateStart);
            p3 = new PointF((float)(pwData.line - 4), pwData.gateEnd);
            p4 = new PointF((float)(pwData.line + 4), pwData.gateEnd);

            p1 = scanView.transformPoint(p1, 0);
            p2 = scanView.transformPoint(p2, 0);
            p3 = scanView.transformPoint(p3, 0);
            p4 = scanView.transformPoint(p4, 0);

            p1 = rotatePoint(p1, (float)angle, anchor);
            p2 = rotatePoint(p2, (float)angle, anchor);
            p3 = rotatePoint(p3, (float)angle, anchor);
            p4 = rotatePoint(p4, (float)angle, anchor);
            canvas.drawLine(p1.x, p1.y, p2.x, p2.y, paint);
            canvas.drawLine(p3.x, p3.y, p4.x, p4.y, paint);

            if (pwData.correctionAngle != 0) {
                // With gateStart 100 and gateEnd 140 the center is 120 and the bar ends start at
                // 88 and 152, that is, along the line before mapping.
                p1 = new PointF((float)pwData.line, (pwData.gateStart + pwData.gateEnd) / 2.0f);
                p2 = new PointF(p1.x, p1.y - 32.0f);
                p3 = new PointF(p1.x, p1.y + 32.0f);

                p1 = scanView.transformPoint(p1, angle);
                p2 = scanView.transformPoint(p2, angle);
                p3 = scanView.transformPoint(p3, angle);
                // The bar is rotated by the full correctionAngle about the mapped gate center,
                // turning it off the line's direction.
                p2 = rotatePoint(p2, (float)pwData.correctionAngle, p1);
                p3 = rotatePoint(p3, (float)pwData.correctionAngle, p1);
                canvas.drawLine(p2.x, p2.y, p3.x, p3.y, paint);
            }
        }
    }

    /**
     * Like the other constructors, this one only passes through to View; all state comes from
     * setData.
     */
    public USPWLineView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public USPWLineView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
