package com.calnozo.wirelessusg4.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import app.dsc.Message2;

/**
 * The biopsy guide drawn over the image. Mode 1 is a single needle path from the middle of the probe
 * face at angleDeg from the vertical, with the target depthMm along it; mode 2 is a path from a point
 * of the probe face xMm to the left of the middle down to a target yMm below the middle, lengthMm
 * long. Mode 0 draws nothing. The guide is mirrored with the image (setBiopsyR) and turned with it
 * (setRevert); millimetres become pixels with the scale of the frame last bound.
 */
public class USBiopsyView extends View {

    public static class SingleResult {
        public float depthMm = 30;
        public float angleDeg = 30;
    }

    public static class DoubleResult {
        public float yMm = 30;
        public float xMm = 20;
        public float lengthMm = 36.1f;
    }

    public static int biopsyMode = 0;
    public static SingleResult singleResult = new SingleResult();
    public static DoubleResult doubleResult = new DoubleResult();

    public boolean right;
    public boolean revert;
    public boolean enhance;
    /** Millimetres per pixel of the image under the guide. */
    public float mmPerPixel;
    public Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public USBiopsyView(Context context) {
        super(context);
    }

    public USBiopsyView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public USBiopsyView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setBiopsy(int mode) {
        biopsyMode = mode;
    }

    public void setBiopsyR(boolean right) {
        this.right = right;
        invalidate();
    }

    public void setRevert(boolean revert) {
        this.revert = revert;
        invalidate();
    }

    public void setBiopsyEnhance(boolean enhance) {
        this.enhance = enhance;
        invalidate();
    }

    /**
     * Moves the guide by one step: 0 up, 1 down; in mode 1, 2 and 3 turn it left and right by a
     * degree; in mode 2, 3 and 2 are up and down again, 5 and 4 move the entry point left and right.
     * Depths and distances move by 1 mm.
     */
    public void performAction(int action) {
        if (biopsyMode == 1) {
            SingleResult r = singleResult;
            if (action == 0) r.depthMm = Math.max(0, r.depthMm - 1);
            else if (action == 1) r.depthMm += 1;
            else if (action == 2) r.angleDeg = Math.max(-80, r.angleDeg - 1);
            else if (action == 3) r.angleDeg = Math.min(80, r.angleDeg + 1);
        } else if (biopsyMode == 2) {
            DoubleResult r = doubleResult;
            if (action == 0 || action == 3) r.yMm = Math.max(0, r.yMm - 1);
            else if (action == 1 || action == 2) r.yMm += 1;
            else if (action == 4) r.xMm -= 1;
            else if (action == 5) r.xMm += 1;
            r.lengthMm = (float) Math.hypot(r.xMm, r.yMm);
        }
        invalidate();
    }

    /**
     * Takes the scale of the frame the viewer drew (the shared scan holds it).
     */
    public void update(Message2 frame) {
        BaseImageView2.prepare();
        mmPerPixel = BaseImageView2.getScanView().getScale();
        invalidate();
    }

    public void bindScan(Message2 frame) {
        update(frame);
    }

    public void applyResult(Message2 frame) {
        update(frame);
    }

    /** A point x mm right of the middle of the probe face and y mm deep, in pixels. */
    public PointF toView(float xMm, float yMm) {
        float x = getWidth() / 2f + xMm / mmPerPixel;
        float y = yMm / mmPerPixel;
        return new PointF(right ? getWidth() - x : x, revert ? getHeight() - y : y);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (biopsyMode == 0 || mmPerPixel <= 0) {
            return;
        }
        PointF from, target;
        if (biopsyMode == 1) {
            double a = Math.toRadians(singleResult.angleDeg);
            float d = singleResult.depthMm;
            from = toView(0, 0);
            target = toView((float) (d * Math.sin(a)), (float) (d * Math.cos(a)));
        } else {
            from = toView(-doubleResult.xMm, 0);
            target = toView(0, doubleResult.yMm);
        }
        paint.setColor(enhance ? Color.YELLOW : Color.GREEN);
        paint.setStrokeWidth(enhance ? 4 : 2);
        paint.setStyle(Paint.Style.STROKE);
        paint.setPathEffect(new DashPathEffect(new float[]{10, 10}, 0));
        canvas.drawLine(from.x, from.y, target.x, target.y, paint);
        paint.setPathEffect(null);
        canvas.drawCircle(target.x, target.y, 8, paint);
    }
}
