/*
 * Draws a vertical depth ruler as a custom view. It shows tick marks down the height, triangular
 * markers at the left edge and arrow heads at the right edge for a list of values. Every position
 * is a value divided by scale, in pixels from the top. When revert is set, tick and arrow
 * positions are flipped, so that depth sits at the top. Setters store state, and onDraw reads it
 * on each redraw.
 */
package com.calnozo.wirelessusg4.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import com.calnozo.wirelessusg4.AppResources;
import com.calnozo.wirelessusg4.MyApplication;

public class USScaleView extends View {
    public static final int COLOR_WHITE = 0xffffffff;
    public static final int COLOR_GREEN = 0xff009966;

    /**
     * Largest value on the ruler; ticks run from 0 to depth in steps of 5.
     */
    public float depth = 200;

    /**
     * Value units per pixel: a value v is drawn at y = v / scale, so with 0.1 the value 20 lands
     * at 200 px.
     */
    public double scale = 0.1;

    public float[] values;
    public int valueCount;

    public Path path;
    public Path[] markerPaths;

    public float baseSize = MyApplication.getDipToPx();
    public Paint paint;

    public Boolean revert = Boolean.FALSE;

    /**
     * Builds up to two left-edge triangles, 20 px wide and 30 px tall, pointing left at each
     * marker's y; for markers[0] = 50 and scale 0.1 the tip is at (0, 500).
     */
    public void updateMarkers(float[] markers) {
        // A non-positive first marker keeps whatever marker paths already exist; otherwise markers
        // needs at least two entries.
        if (markers[0] <= 0) {
            return;
        }

        markerPaths = new Path[2];

        markerPaths[0] = new Path();
        markerPaths[0].moveTo(0, (float) (markers[0] / scale));

        markerPaths[0].lineTo(20, (float) (markers[0] / scale) - 15);
        markerPaths[0].lineTo(20, (float) (markers[0] / scale) + 15);
        markerPaths[0].close();


        // A non-positive second marker clears the second slot, and onDraw skips null slots.
        if (markers[1] > 0) {
            markerPaths[1] = new Path();
            markerPaths[1].moveTo(0, (float) (markers[1] / scale));

            markerPaths[1].lineTo(20, (float) (markers[1] / scale) - 15);
            markerPaths[1].lineTo(20, (float) (markers[1] / scale) + 15);
        } else {
            markerPaths[1] = null;
        }

        invalidate();
    }

    public void setValues(float[] values, int valueCount) {
        setValuesWithCount(values, valueCount, true);
    }

    public void setValuesWithCount(float[] values, int valueCount, boolean flag) {
        if (values == null) {
            return;
        }

        this.values = values;
        this.valueCount = valueCount;
    }

    public void setDepth(float depth) {
        this.depth = depth;
    }

    public void setRevert( Boolean isRevert){
        revert = isRevert;
    }

    public void setScale(float depth) {
        applyScale(depth, true);
    }

    public void applyScale(float depth, boolean flag) {
        this.scale = depth;
        invalidate();
    }


    public USScaleView(Context context) {
        super(context);

        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(baseSize);

        path = new Path();
    }

    public USScaleView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(baseSize);

        path = new Path();
    }

    public USScaleView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(baseSize);

        path = new Path();
    }

    @Override
    public void onDraw(Canvas canvas) {
        float width = getWidth();

        paint.setColor(COLOR_WHITE);

        // With depth 200 this visits 0, 5, …, 200, inclusive of depth itself.
        for (int i = 0; i <= depth; i += 5) {
            float j = (float) (i / scale);

            // Mirrors the y about depth / scale; with depth 200 and scale 0.1, value 20 moves from
            // 200 px to 1800 px.
            if(revert){
                j = (float)((depth/scale) - j);
            }
            // Multiples of 10 get a half-width line plus a text label at the left; the others get
            // a quarter-width line.
            if (i % 10 == 0) {
                paint.setColor(getResources().getColor(AppResources.ColorIds.tickMajor));
                canvas.drawLine(width / 2, j, width, j, paint);
                paint.setTextSize(6 * MyApplication.getSpToPx());
                canvas.drawText(i + "", 0, j + baseSize, paint);
            } else {
                paint.setColor(getResources().getColor(AppResources.ColorIds.tickMinor));
                canvas.drawLine(width * 0.75f, j, width, j, paint);
            }
        }

        if (markerPaths != null) {
            paint.setColor(getResources().getColor(AppResources.ColorIds.tickMajor));
            for (Path markerPath : markerPaths) {
                if (markerPath != null) {
                    canvas.drawPath(markerPath, paint);
                }
            }
        }

        // draw arrows of values
        if (this.values != null) {
            paint.setColor(getResources().getColor(AppResources.ColorIds.tickMajor));

            float p1 = 8 * MyApplication.getDipToPx();
            float p2 = 4 * MyApplication.getDipToPx();

            // Draws at most valueCount arrows and never reads past the array's end.
            for (int i = 0; i < Math.min(valueCount, values.length); i++) {
                float value = values[i];

                // Zero entries mean no value and get no arrow.
                if (value == 0)
                    continue;

                float j = (float) (value / scale);

                if(revert){
                    j = (float)((depth/scale) - j);
                }

                // The single shared path is cleared before each arrow, so that earlier arrows are
                // not redrawn with it.
                path.reset();

                // The arrow points left with its tip at width - p1 (8 dp in). It flares 4 dp above
                // and below at the right edge, with a notch at width - p1 / 4.
                path.moveTo(width - p1, j);

                path.lineTo(width, j - p2);
                path.lineTo(width - p1 / 4, j);
                path.lineTo(width, j + p2);
                path.close();

                canvas.drawPath(path, paint);
            }
        }
    }
}
