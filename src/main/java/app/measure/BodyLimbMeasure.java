/*
 * Collects eight tapped points as four start and end pairs, draws each finished pair as a dashed
 * white line with its handles, and lists the four pair lengths and their sum beside a mark icon.
 * addPoint fills the pairs in a fixed order, hitTest picks either a handle to drag or the label
 * area to select, and isComplete turns true once all eight points exist. drawLabels both paints
 * the text and stores the sum in totalLength, which toJson then reports, so the JSON reflects the
 * most recent draw and holds 0 before any draw.
 */
package app.measure;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import com.mimero.measurekit.USMarkView;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles stay null until addPoint fills them, and every drawing, hit-test and label step checks
 * for null, so a partly placed measurement still draws, hit-tests and labels without failing.
 */
public class BodyLimbMeasure extends MeasureItem implements Serializable {
    public MeasureItem.Handle leftArmStart = null;
    public MeasureItem.Handle leftArmEnd = null;
    public MeasureItem.Handle rightArmStart = null;
    public MeasureItem.Handle rightArmEnd = null;
    public MeasureItem.Handle leftShoulderStart = null;
    public MeasureItem.Handle leftShoulderEnd = null;
    public MeasureItem.Handle rightDownStart = null;
    public MeasureItem.Handle rightDownEnd = null;

    /**
     * Sum of the four row values, each already divided by 10, written only by drawLabels; toJson
     * reads it, so after a handle moves it lags until the next draw.
     */
    public float totalLength;


    @Override
    public boolean isTracking() {
        return true;
    }
    public BodyLimbMeasure() {
    }

    @Override
    public void onBitmapChanged(Bitmap oldBitmap, Bitmap newBitmap) {
        super.onBitmapChanged(oldBitmap, newBitmap);
    }

    /**
     * Clears both the handle selection and the label-area selection, so nothing is highlighted or
     * shaded on the next draw.
     */
    @Override
    public void update() {
        selectedHandle = null;
        selected = false;
    }

    @Override
    public void draw(Canvas canvas) {
        // The base draw runs first, so the lines, handles and labels below paint over its output.
        super.draw(canvas);

        // A line appears only once both ends of a pair exist; a lone start point is drawn as a
        // handle with no line. Each of the four blocks builds the same 2-pixel white stroke with
        // 10-on, 10-off dashes.
        if (leftArmStart != null && leftArmEnd != null) {
            Paint linePaint = new Paint();
            linePaint.setStrokeWidth(2);
            linePaint.setColor(Color.WHITE);
            linePaint.setStyle(Paint.Style.STROKE);
            linePaint.setPathEffect(new DashPathEffect(new float[]{10, 10,10, 10}, 2));
            Path linePath = new Path();
            linePath.moveTo(leftArmStart.x, leftArmStart.y);
            linePath.lineTo(leftArmEnd.x, leftArmEnd.y);
            canvas.drawPath(linePath, linePaint);
        }
        if (leftArmStart != null) {
            // The handle that is the same object as selectedHandle is drawn in its selected form.
            leftArmStart.drawHandle(canvas, leftArmStart == selectedHandle);
        }
        if (leftArmEnd != null) {
            leftArmEnd.drawHandle(canvas, leftArmEnd == selectedHandle);
        }
        if (rightArmStart != null && rightArmEnd != null) {
            Paint linePaint = new Paint();
            linePaint.setStrokeWidth(2);
            linePaint.setColor(Color.WHITE);
            linePaint.setStyle(Paint.Style.STROKE);
            linePaint.setPathEffect(new DashPathEffect(new float[]{10, 10,10, 10}, 2));
            Path linePath = new Path();
            linePath.moveTo(rightArmStart.x, rightArmStart.y);
            linePath.lineTo(rightArmEnd.x, rightArmEnd.y);
            canvas.drawPath(linePath, linePaint);
        }
        if (rightArmStart != null) {
            rightArmStart.drawHandle(canvas, rightArmStart == selectedHandle);
        }
        if (rightArmEnd != null) {
            rightArmEnd.drawHandle(canvas, rightArmEnd == selectedHandle);
        }
        if (leftShoulderStart != null && leftShoulderEnd != null) {
            Paint linePaint = new Paint();
            linePaint.setStrokeWidth(2);
            linePaint.setColor(Color.WHITE);
            linePaint.setStyle(Paint.Style.STROKE);
            linePaint.setPathEffect(new DashPathEffect(new float[]{10, 10,10, 10}, 2));
            Path linePath = new Path();
            linePath.moveTo(leftShoulderStart.x, leftShoulderStart.y);
            linePath.lineTo(leftShoulderEnd.x, leftShoulderEnd.y);
            canvas.drawPath(linePath, linePaint);
        }

        if (leftShoulderStart != null) {
            leftShoulderStart.drawHandle(canvas, leftShoulderStart == selectedHandle);
        }
        if (leftShoulderEnd != null) {
            leftShoulderEnd.drawHandle(canvas, leftShoulderEnd == selectedHandle);
        }

        if (rightDownStart != null && rightDownEnd != null) {
            Paint linePaint = new Paint();
            linePaint.setStrokeWidth(2);
            linePaint.setColor(Color.WHITE);
            linePaint.setStyle(Paint.Style.STROKE);
            linePaint.setPathEffect(new DashPathEffect(new float[]{10, 10,10, 10}, 2));
            Path linePath = new Path();
            linePath.moveTo(rightDownStart.x, rightDownStart.y);
            linePath.lineTo(rightDownEnd.x, rightDownEnd.y);
            canvas.drawPath(linePath, linePaint);
        }

        if (rightDownStart != null) {
            rightDownStart.drawHandle(canvas, rightDownStart == selectedHandle);
        }
        if (rightDownEnd != null) {
            rightDownEnd.drawHandle(canvas, rightDownEnd == selectedHandle);
        }


        // Labels come last so they sit above every line and handle.
        drawLabels(canvas);
    }

    /**
     * Each findHandle result is assigned to selectedHandle as it is tested, so a miss leaves it
     * null and the first hit wins. In each pair the end is tried before the start, and the pairs
     * go left arm, right arm, left shoulder, right down, so where handles overlap the earlier one
     * in this order is picked. Only when no handle matches does hitTest2 test the label area and
     * select the whole item; a total miss clears both selections and returns null.
     */
    @Override
    public GraphicItem hitTest(PointF testPoint) {
        if (leftArmEnd != null&& 
            (selectedHandle = leftArmEnd.findHandle(testPoint)) != null) {
            return this;
        } else if (leftArmStart != null&& 
        (selectedHandle = leftArmStart.findHandle(testPoint)) != null) {
        return this;
        } else if (rightArmEnd != null &&
                (selectedHandle = rightArmEnd.findHandle(testPoint)) != null) {
            return this;
        } else if (rightArmStart != null && 
        (selectedHandle = rightArmStart.findHandle(testPoint)) != null) {
        return this;
        }else if (leftShoulderEnd != null &&
            (selectedHandle = leftShoulderEnd.findHandle(testPoint)) != null) {
        return this;
    } else if (leftShoulderStart != null&& 
        (selectedHandle = leftShoulderStart.findHandle(testPoint)) != null) {
        return this;
    }else if (rightDownEnd != null &&
            (selectedHandle = rightDownEnd.findHandle(testPoint)) != null) {
        return this;
    } else if (rightDownStart != null && 
    (selectedHandle = rightDownStart.findHandle(testPoint)) != null) {
    return this;
    }else if (super.hitTest2(testPoint)) {
            selected = true;
            return this;
        } else {
            selectedHandle = null;
            selected = false;
            return null;
        }
    }

    /**
     * Becomes true only after the eighth addPoint call, since addPoint fills the fields strictly
     * in order.
     */
    @Override
    public boolean isComplete() {
        return leftArmStart != null && leftArmEnd != null && rightArmStart != null && rightArmEnd != null && leftShoulderStart != null && leftShoulderEnd != null && rightDownStart != null && rightDownEnd != null;
    }

    /**
     * Straight-line distance in view coordinates times scale2; handles at (0, 0) and (30, 40) give
     * 50 times scale2. A missing end returns 0, so an unfinished pair shows as 0.0 in its row.
     */
    public float distanceBetween(MeasureItem.Handle p1, MeasureItem.Handle p2) {
        if (p1 == null || p2 == null) {
            return 0;
        }
        float dx = p1.x - p2.x;
        float dy = p1.y - p2.y;
        return (float)Math.sqrt(dx * dx + dy * dy) * scale2;
    }



    // Draws the mark icon and the four lengths plus their sum in the label area.
    public void drawLabels(Canvas canvas) {




        // Shades the label area in translucent green while hitTest has it selected.
        if (selected) {
            Paint highlightPaint = new Paint();
            highlightPaint.setStyle(Paint.Style.FILL);
            highlightPaint.setColor(Color.argb(112, 0, 255, 0));
            canvas.drawRect(hitArea.x, hitArea.y, hitArea.x + hitArea.width, hitArea.y + hitArea.height, highlightPaint);
        }


        // The icon is scaled so its width and height each become half of markSize; a
        // 200-pixel-wide bitmap with markSize 100 gets factor 0.25 and ends up 50 pixels wide.
        Bitmap markBitmap = USMarkView.getBitmap(markStyle, false);

        float bitmapWidth = (float) markBitmap.getWidth();
        float bitmapHeight = (float) markBitmap.getHeight();

        Matrix matrix = new Matrix();
        matrix.setScale(markSize / bitmapWidth / 2, markSize / bitmapHeight / 2);
        Bitmap bitmapResize = Bitmap.createBitmap(markBitmap, 0, 0, (int)bitmapWidth
                , (int)bitmapHeight, matrix, true);

        canvas.drawBitmap(bitmapResize, hitArea.x, hitArea.y, null);


        // A fresh paint with the default fill style keeps the label text free of the dash effect
        // used for the lines.
        Paint paint = new Paint();

        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(2);
        paint.setTextSize(baseTextSize);


        // Each row looks up its text by resource name at run time. The length is divided by 10 and
        // then rounded to one decimal, so a distance of 123.4 becomes 12.34 and shows as 12.3.
        // Text starts half a markSize right of the area's left edge, beside the icon, and rows are
        // lineOffset apart.
        int resourceId11 = GraphicItem.appContext.getResources().getIdentifier("human_la", "string", GraphicItem.appContext.getPackageName());
        float lengthValue11 = distanceBetween(leftArmStart, leftArmEnd) / 10;
        String label11 = GraphicItem.appContext.getResources().getString(resourceId11);
        label11 += ": " + Math.round(lengthValue11 * 10) / 10f + "cm";

        canvas.drawText(label11,
                hitArea.x + GraphicItem.markSize / 2, hitArea.y + lineOffset * 1, paint);
        int resourceId12 = GraphicItem.appContext.getResources().getIdentifier("human_ra", "string", GraphicItem.appContext.getPackageName());
        float lengthValue12 = distanceBetween(rightArmStart, rightArmEnd) / 10;
        String label12 = GraphicItem.appContext.getResources().getString(resourceId12);
        label12 += ": " + Math.round(lengthValue12 * 10) / 10f + "cm";

        canvas.drawText(label12,
                hitArea.x + GraphicItem.markSize / 2, hitArea.y + lineOffset * 2, paint);

        int resourceId13 = GraphicItem.appContext.getResources().getIdentifier("human_ls", "string", GraphicItem.appContext.getPackageName());
        float lengthValue13 = distanceBetween(leftShoulderStart, leftShoulderEnd) / 10;
        String label13 = GraphicItem.appContext.getResources().getString(resourceId13);
        label13 += ": " + Math.round(lengthValue13 * 10) / 10f + "cm";

        canvas.drawText(label13,
                hitArea.x + GraphicItem.markSize / 2, hitArea.y + lineOffset * 3, paint);

        int resourceId14 = GraphicItem.appContext.getResources().getIdentifier("human_rd", "string", GraphicItem.appContext.getPackageName());
        float lengthValue14 = distanceBetween(rightDownStart, rightDownEnd) / 10;
        String label14 = GraphicItem.appContext.getResources().getString(resourceId14);
        label14 += ": " + Math.round(lengthValue14 * 10) / 10f + "cm";

        canvas.drawText(label14,
                hitArea.x + GraphicItem.markSize / 2, hitArea.y + lineOffset * 4, paint);

        int resourceId15 = GraphicItem.appContext.getResources().getIdentifier("human_afi", "string", GraphicItem.appContext.getPackageName());
        // The total adds the unrounded row values, so it can differ from the sum of the shown
        // numbers; two rows of 1.24 each show 1.2 while the total of 2.48 shows 2.5.
        totalLength = lengthValue11+lengthValue12+lengthValue13+lengthValue14;
        String label15 = GraphicItem.appContext.getResources().getString(resourceId15);
        label15 += ": " + Math.round(totalLength * 10) / 10f + "cm";

        canvas.drawText(label15,
                hitArea.x + GraphicItem.markSize / 2, hitArea.y + lineOffset * 5, paint);


    }

    /**
     * Matches the five text rows drawLabels writes.
     */
    @Override
    public int getLineCount() {
        return 5;
    }

    /**
     * Each call fills the first null handle in the order left arm start and end, right arm start
     * and end, then the left shoulder and right-down pairs; the ninth and later calls change
     * nothing. The new handle takes the current markStyle, and selectedHandle is cleared so an
     * older selection does not carry over.
     */
    @Override
    public void addPoint(PointF focusPoint) {

        if (leftArmStart== null) {
            leftArmStart = new MeasureItem.Handle(focusPoint.x, focusPoint.y, markStyle);
            selectedHandle = null;
        } else if (leftArmEnd == null) {
            leftArmEnd = new MeasureItem.Handle(focusPoint.x, focusPoint.y, markStyle);
            selectedHandle = null;
        }else if (rightArmStart== null) {
            rightArmStart = new MeasureItem.Handle(focusPoint.x, focusPoint.y, markStyle);
            selectedHandle = null;
        } else if (rightArmEnd == null) {
            rightArmEnd = new MeasureItem.Handle(focusPoint.x, focusPoint.y, markStyle);
            selectedHandle = null;
        }else if (leftShoulderStart== null) {
            leftShoulderStart = new MeasureItem.Handle(focusPoint.x, focusPoint.y, markStyle);
            selectedHandle = null;
        } else if (leftShoulderEnd == null) {
            leftShoulderEnd = new MeasureItem.Handle(focusPoint.x, focusPoint.y, markStyle);
            selectedHandle = null;
        }else if (rightDownStart== null) {
            rightDownStart = new MeasureItem.Handle(focusPoint.x, focusPoint.y, markStyle);
            selectedHandle = null;
        } else if (rightDownEnd == null) {
            rightDownEnd = new MeasureItem.Handle(focusPoint.x, focusPoint.y, markStyle);
            selectedHandle = null;
        }

    }

    /**
     * Only the total is stored, nested under the same key twice as an object inside an object; the
     * separate lengths and handle positions are left out. A JSONException is rethrown unchecked.
     */
    @Override
    public JSONObject toJson() {
        JSONObject data = new JSONObject();
        try {
            JSONObject currentData = new JSONObject();
            currentData.put("human_afi", totalLength);
            data.put("human_afi", currentData);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return data;
    }

    @Override
    public MeasureItem.Handle getSelectedHandle() {
        return selectedHandle;
    }
}
