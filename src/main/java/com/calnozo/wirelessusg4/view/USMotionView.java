/*
 * Displays a scrolling motion-mode history: the history bitmap is stretched to fill the view, with
 * dashed measurement cursors and optional fifths between them drawn on top. A timeline along the
 * bottom marks one-second intervals. setData takes the bitmap from the scan result's history.
 * onDraw draws the bitmap, then the cursors, then calls drawTimeline, which matches history
 * timestamps to bitmap columns. The whole drawing can be flipped vertically. referenceTime is
 * static, so the timeline's starting second is shared by all instances.
 */
package com.calnozo.wirelessusg4.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.annotation.Nullable;

import app.dsc.ScanResult;

import com.calnozo.wirelessusg4.AppResources;

import java.util.Date;

public class USMotionView extends View {

    public ScanResult motionData;
    public Paint paint;
    public Bitmap image;
    public float tickSize;
    public Path[] gridPaths;
    public Matrix matrix;
    /**
     * When showSubLines is true, onDraw reads both cursorA and cursorB without a null check, so
     * both must be set.
     */
    public boolean showSubLines, hasPanel, hasSpectrum;
    public PointF cursorA, cursorB;
    public boolean mirrored = false;
    public Bitmap cachedBitmap = null;
    /**
     * Set from the oldest history line only while fewer than 10 lines exist; after that, the value
     * last set is kept.
     */
    public static Date referenceTime;

    public USMotionView(Context context) {
        super(context);
    }

    public USMotionView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public USMotionView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    {
        // Runs for every constructor after the View superclass is built, so the resources are
        // available. tickSize is 10dp expressed in pixels.
        tickSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
                getResources().getDisplayMetrics());
        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    }

    // Draws one-second tick marks along the bottom edge, placed by the timestamps of the history lines
    public final void drawTimeline(Canvas canvas) {

        Paint paint = new Paint();
        paint.setStrokeWidth(1f);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        // The bottom edge line is drawn before the early exits below, so it appears even when
        // there is no history.
        canvas.drawLine(0, getHeight() - 1, getWidth(), getHeight() - 1, paint);

        float bmpWidth = image.getWidth();
        // Horizontal pixels per history column. History is right-aligned, so the oldest line
        // starts at getWidth() - hisCount × xScale.
        float xScale = getWidth() / bmpWidth;

        int hisCount = motionData.history.getLines().size();

        if (hisCount >= 1) {

            // Date index 101 - hisCount is the oldest line; the newest sits at 100.
            if (hisCount < 10)
                referenceTime = motionData.history.getDate(101 - hisCount);

            if (referenceTime != null) {

                float currentTS = 0f;

                // A 20-pixel marker at the left end of the history is drawn only while there are
                // fewer than 99 lines.
                if (hisCount < 99) {

                    // 畫目前時間基準線
                    canvas.drawLine(getWidth() - (hisCount * xScale) + 0, getHeight(), getWidth() - (hisCount * xScale) + 0, getHeight() - 20, paint);
                }

                // Loop position k (1 to hisCount) reads date 100 - (hisCount - k), that is, the
                // k-th line from the oldest. The outer loop stops at the first position with no
                // timestamp.
                for (int index = 1, accumulateIndex = 0; index < hisCount &&
                        motionData.history.getDate(100 - (hisCount - index)) != null; index++) {

                    for (int offset = 1; index + offset <= hisCount; offset++) {

                        Date curTS = null;
                        Date nextTS = null;

                        curTS = motionData.history.getDate(100 - (hisCount - (index + offset)));
                        nextTS = motionData.history.getDate(100 - (hisCount - (index + offset - 1)));

                        if (curTS == null) break;

                        // Both values are the milliseconds past the current second boundary,
                        // referenceTime + accumulateIndex seconds. curTS is the line at index +
                        // offset, and nextTS is the line just before it.
                        float curTsDiff = curTS.getTime() - (referenceTime.getTime() + accumulateIndex * 1000);
                        float nextTsDiff = nextTS.getTime() - (referenceTime.getTime() + accumulateIndex * 1000);

                        if (curTsDiff >= 1000) {

                            // Once a line reaches the next full second, the boundary is moved back
                            // one column if the earlier line lies closer to it. For example, diffs
                            // of 1150 and 900 move it back, since 150 > 100.
                            if (curTsDiff - 1000 > Math.abs(nextTsDiff - 1000)) {

                                offset -= 1;
                            }

                            float xDiff = offset * xScale;

                            float xTickDiff = xDiff / 5;

                            for (int i = 1; i < 6; i++) {

                                float tickHeight = 10f;

                                if (i % 5 == 0) {

                                    tickHeight = 25f;
                                }

                                // Ticks are skipped while the current second begins within 5
                                // pixels of the left edge.
                                if ((getWidth() - (hisCount * xScale)) + currentTS > 5)
                                    canvas.drawLine(getWidth() - (hisCount * xScale) + currentTS + (xTickDiff * i), getHeight(), getWidth() - (hisCount * xScale) + currentTS + (xTickDiff * i), getHeight() - tickHeight, paint);
                            }

                            // Moves the x offset and the second counter forward. index is set so
                            // that the loop increment lands on the boundary line, where the search
                            // for the next second begins.
                            currentTS += xDiff;
                            accumulateIndex++;
                            index += offset - 1;
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * A null result clears motionData but keeps the previous image and schedules no redraw.
     */
    public void setData(ScanResult data, boolean mirrored) {
        motionData = data;
        this.mirrored = mirrored;

        if (data != null) {
            image = data.history.toBitmap();
            invalidate();
        }
    }

    /**
     * Builds six vertical paths, five equal segments apart, starting at x. For example, x = 0 and
     * row = 100 give lines at 0, 20, 40, 60, 80 and 100. Path height uses getHeight at call time.
     */
    public void setGridBounds(float x, float row) {
        gridPaths = new Path[6];
        float width = Math.abs(x - row);
        float cursorSegment = width / 5;
        for (int i = 0; i < 6; i++) {
            gridPaths[i] = new Path();
            gridPaths[i].moveTo(x + (cursorSegment * i), 0);
            gridPaths[i].lineTo(x + (cursorSegment * i), getHeight());
            gridPaths[i].close();
        }
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if(mirrored) {
            // Flips vertically about the view centre; everything drawn afterwards, including the
            // timeline, is flipped too.
            canvas.scale(1, -1, getWidth() / 2, getHeight() / 2);
        }

        if (image != null) {
            // Stretches the bitmap independently on each axis to fill the view exactly.
            Matrix matrix = new Matrix();
            float xScale = (float) getWidth() / image.getWidth();
            float yScale = (float) getHeight() / image.getHeight();
            matrix.setScale(xScale, yScale);
            canvas.drawBitmap(image, matrix, paint);

            // 繪製游標A與游標B
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(getResources().getColor(AppResources.ColorIds.line));

            DashPathEffect effect = new DashPathEffect(new float[]{10, 10}, 0);

            // Style, colour, dash effect and width are set on the shared paint field, so they stay
            // in effect for the next draw.
            paint.setPathEffect(effect);

            paint.setStrokeWidth(2f);

            if (cursorA != null) {

                Path cursor = new Path();
                cursor.moveTo(cursorA.x, 0);
                cursor.lineTo(cursorA.x, getHeight());

                canvas.drawPath(cursor, paint);
            }

            if (cursorB != null) {

                Path cursor = new Path();
                cursor.moveTo(cursorB.x, 0);
                cursor.lineTo(cursorB.x, getHeight());

                canvas.drawPath(cursor, paint);
            }

            // 畫五等分的線
            if (showSubLines) {

                paint.setColor(getResources().getColor(AppResources.ColorIds.subLine));

                // The four inner lines divide the gap between the cursors into fifths. For
                // example, A.x = 100 and B.x = 350 give lines at 150, 200, 250 and 300.
                float interval = (cursorB.x - cursorA.x) / 5;

                for (int i = 1; i <= 4; i++) {

                    Path cursor = new Path();
                    cursor.moveTo(cursorA.x + (i * interval), 0);
                    cursor.lineTo(cursorA.x + (i * interval), getHeight());

                    canvas.drawPath(cursor, paint);
                }
            }

            // The timeline is drawn only when a bitmap exists, after the cursors and inside the
            // same mirroring.
            drawTimeline(canvas);
        }
    }

}
