package com.calnozo.wirelessusg4.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

/**
 * The colour box over the image (ScanViewer): the colour or power image of the frame and the
 * outline of the box. The corners come top-left, top-right, bottom-left, bottom-right, in view
 * pixels: a linear probe's box is their quadrilateral (setRawCorners); a sector's box has arcs
 * about the apex of the fan for its top and bottom (setOrigin, setCorners). While the size shows
 * (live), the resize handle sits on the bottom-left corner; it turns yellow while a drag resizes.
 */
public class USColorView extends View {
    public Bitmap bitmap;
    public float scaleX = 1;
    public float scaleY = 1;
    public PointF[] corners;
    public PointF origin;
    /** The box is drawn as it is given, with no arcs. */
    public boolean raw;
    public boolean showSize;
    public boolean sizeState;
    public Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public USColorView(Context context) {
        super(context);
    }

    public USColorView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public USColorView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The colour image, drawn scaled and centred across the width (a steered box's image is wider
     * than the B image by the same amount on each side).
     */
    public void setBitmap(Bitmap bitmap, float scaleX, float scaleY) {
        this.bitmap = bitmap;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        invalidate();
    }

    public void setRawCorners(PointF p1, PointF p2, PointF p3, PointF p4) {
        setCorners(p1, p2, p3, p4, true);
    }

    public void setOrigin(PointF origin) {
        this.origin = origin;
    }

    public void setCorners(PointF p1, PointF p2, PointF p3, PointF p4, boolean raw) {
        corners = new PointF[]{p1, p2, p3, p4};
        this.raw = raw;
        invalidate();
    }

    public void setShowSize(boolean showSize) {
        this.showSize = showSize;
        invalidate();
    }

    public void setSizeState(boolean sizeState) {
        this.sizeState = sizeState;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap != null) {
            Matrix m = new Matrix();
            m.setScale(scaleX, scaleY);
            m.postTranslate((getWidth() - bitmap.getWidth() * scaleX) / 2, 0);
            canvas.drawBitmap(bitmap, m, null);
        }
        if (corners == null || corners[0] == null || corners[3] == null) {
            return;
        }
        PointF p1 = corners[0], p2 = corners[1], p3 = corners[2], p4 = corners[3];
        Path path = new Path();
        path.moveTo(p1.x, p1.y);
        if (raw || origin == null) {
            path.lineTo(p2.x, p2.y);
            path.lineTo(p4.x, p4.y);
            path.lineTo(p3.x, p3.y);
        } else {
            arc(path, p1, p2);
            path.lineTo(p4.x, p4.y);
            arc(path, p4, p3);
        }
        path.close();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        paint.setColor(Color.WHITE);
        canvas.drawPath(path, paint);
        if (showSize) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(sizeState ? Color.YELLOW : Color.WHITE);
            canvas.drawCircle(p3.x, p3.y, 8, paint);
        }
    }

    /** The arc about the origin from a to b (both at the same distance from it). */
    public void arc(Path path, PointF a, PointF b) {
        float r = (float) Math.hypot(a.x - origin.x, a.y - origin.y);
        float start = (float) Math.toDegrees(Math.atan2(a.y - origin.y, a.x - origin.x));
        float end = (float) Math.toDegrees(Math.atan2(b.y - origin.y, b.x - origin.x));
        path.arcTo(new RectF(origin.x - r, origin.y - r, origin.x + r, origin.y + r), start, end - start);
    }
}
