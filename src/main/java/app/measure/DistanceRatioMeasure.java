/*
 * Measures two distances, D1 and D2, each between a start handle and an end handle, and shows both
 * along with their ratio beside a mark icon. On the first draw, any handle still missing is placed
 * at a default spot worked out from the view size and slot, so the item is complete as soon as it
 * is drawn even without taps. addPoint fills handles in the same order, but only while they are
 * null. hitTest chooses one handle to drag or the label area to select, and drawLabels recomputes
 * every value from the current handle positions on each draw.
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

public class DistanceRatioMeasure extends MeasureItem implements Serializable {
    public DistanceRatioMeasure() {
    }

    public MeasureItem.Handle d1Start = null;
    public MeasureItem.Handle d1End = null;
    public MeasureItem.Handle d2Start = null;
    public MeasureItem.Handle d2End = null;

    @Override
    public void onBitmapChanged(Bitmap oldBitmap, Bitmap newBitmap) {
        super.onBitmapChanged(oldBitmap, newBitmap);
    }

    /**
     * Clears handle and label-area selection so nothing is highlighted on the next draw.
     */
    @Override
    public void update() {
        selectedHandle = null;
        selected = false;
    }

    @Override
    public boolean isDashed() {
        return false;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // Place default handles for any point that has not been set yet.
        if (d1Start == null) {
            // With an 800 by 800 view and slot 0, D1 runs from (300, 300) to (300, 400) and D2
            // from (500, 150) to (500, 350). D2's start height is halved, and its length is a
            // quarter of the view height against D1's eighth.
            int maxWidth = USMarkView.viewWidth;
            d1Start = new MeasureItem.Handle(maxWidth / 2f - maxWidth / 8f, (float) USMarkView.viewHeight * (slot + 3) / 8, markStyle);
        }
        if (d1End == null) {
            int maxWidth = USMarkView.viewWidth;
            d1End = new MeasureItem.Handle(maxWidth / 2f - maxWidth / 8f, (float) USMarkView.viewHeight * (slot + 3) / 8 + ((float) USMarkView.viewHeight / 8), markStyle);
        }
        if (d2Start == null) {
            int maxWidth = USMarkView.viewWidth;
            d2Start = new MeasureItem.Handle(maxWidth / 2f + maxWidth / 8f, (float) USMarkView.viewHeight * (slot + 3) / 8 / 2, markStyle);
        }
        if (d2End == null) {
            int maxWidth = USMarkView.viewWidth;
            d2End = new MeasureItem.Handle(maxWidth / 2f + maxWidth / 8f, (float) USMarkView.viewHeight * (slot + 3) / 8 / 2 + ((float) USMarkView.viewHeight / 4), markStyle);
        }

        // These settings change the shared paint object itself, so they stay on it after this draw
        // returns.
        paint.setStrokeWidth(2);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        DashPathEffect dash = new DashPathEffect(new float[]{10, 10, 10, 10}, 2);
        paint.setPathEffect(dash);
        Path path = new Path();
        path.moveTo(d1Start.x, d1Start.y);
        path.lineTo(d1End.x, d1End.y);
        canvas.drawPath(path, paint);

        Path path2 = new Path();
        path2.moveTo(d2Start.x, d2Start.y);
        path2.lineTo(d2End.x, d2End.y);
        canvas.drawPath(path2, paint);



        // The same paint is switched to fill and a smaller text size for the D1 and D2 tags,
        // placed 40 to the right of and 20 below each start handle.
        paint.setTextSize(baseTextSize * 0.8f);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        if (d1Start != null) {
            d1Start.drawHandle(canvas, d1Start == selectedHandle);
            canvas.drawText("D1", d1Start.x + 40, d1Start.y + 20, paint);
        }
        if (d1End != null) {
            d1End.drawHandle(canvas, d1End == selectedHandle);
        }
        if (d2Start != null) {
            d2Start.drawHandle(canvas, d2Start == selectedHandle);
            canvas.drawText("D2", d2Start.x + 40, d2Start.y + 20, paint);
        }
        if (d2End != null) {
            d2End.drawHandle(canvas, d2End == selectedHandle);
        }


        drawLabels(canvas);
    }

    /**
     * Each findHandle result is stored in selectedHandle as it is tested, so the first match wins
     * in the order d1End, d1Start, d2Start, d2End. Only if none matches is the label area tested
     * through hitTest2, and a total miss clears both selections and returns null.
     */
    @Override
    public GraphicItem hitTest(PointF testPoint) {

        if (d1End != null && (selectedHandle =  d1End.findHandle(testPoint)) != null) {
            return this;
        } else if (d1Start != null && (selectedHandle =  d1Start.findHandle(testPoint)) != null) {
            return this;
        } else if (d2Start != null && (selectedHandle =  d2Start.findHandle(testPoint)) != null) {
            return this;
        } else if(d2End != null && (selectedHandle = d2End.findHandle(testPoint)) != null){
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
     * Because draw fills every null handle with a default, this returns true after the first draw.
     */
    @Override
    public boolean isComplete() {
        return d1Start != null && d1End != null && d2Start != null && d2End != null;
    }

    @Override
    public MeasureItem.Handle getSelectedHandle() {
        return selectedHandle;
    }

    /**
     * Straight-line distance times scale2, or 0 when either handle is null; unlike the limb rows,
     * the value is shown without dividing by 10.
     */
    public float distanceBetween(MeasureItem.Handle p1, MeasureItem.Handle p2){
        if (  p1 == null || p2 == null) {
            return 0;
        }
        float dx = p1.x - p2.x;
        float dy = p1.y - p2.y;

        return (float)Math.sqrt(dx * dx + dy * dy) * scale2;

    }

    // Draws the mark icon, both distances and their ratio in the label area.
    public void drawLabels(Canvas canvas) {

        if (selected) {
            Paint highlightPaint = new Paint();
            highlightPaint.setStyle(Paint.Style.FILL);
            highlightPaint.setColor(Color.argb(112, 0, 255, 0));
            canvas.drawRect(hitArea.x, hitArea.y, hitArea.x + hitArea.width, hitArea.y + hitArea.height, highlightPaint);
        }

        Bitmap markBitmap = USMarkView.getBitmap(markStyle, false);

        float bitmapWidth = (float) markBitmap.getWidth();
        float bitmapHeight = (float) markBitmap.getHeight();

        Matrix matrix = new Matrix();
        matrix.setScale(markSize / bitmapWidth / 2, markSize / bitmapHeight / 2);
        Bitmap bitmapResize = Bitmap.createBitmap(markBitmap, 0, 0, (int)bitmapWidth
                , (int)bitmapHeight, matrix, true);

        canvas.drawBitmap(bitmapResize, hitArea.x, hitArea.y, null);


        // A local paint shadows the shared one, so the label text carries none of the dash or
        // text-size settings made in draw.
        Paint paint = new Paint();

        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(2);
        paint.setTextSize(baseTextSize);
        paint.setStyle(Paint.Style.FILL);

        int resourceId11 = GraphicItem.appContext.getResources().getIdentifier("human_ratio", "string", GraphicItem.appContext.getPackageName());
        int resourceId22 = GraphicItem.appContext.getResources().getIdentifier("human_distance", "string", GraphicItem.appContext.getPackageName());

        // Values are rounded to one decimal for display only, so 123.46 shows as 123.5.
        float value1 = distanceBetween(d1Start, d1End);
        float value2 = distanceBetween(d2Start, d2End);

        String str = GraphicItem.appContext.getResources().getString(resourceId22);
        str += "1: " + Math.round(value1 * 10) / 10f;
        canvas.drawText(str,
                hitArea.x + GraphicItem.markSize / 2, hitArea.y + lineOffset * 1, paint);

        String str2 = GraphicItem.appContext.getResources().getString(resourceId22);
        str2 += "2: " + Math.round(value2 * 10) / 10f;
        canvas.drawText(str2,
                hitArea.x + GraphicItem.markSize / 2, hitArea.y + lineOffset * 2, paint);

        String str3 = GraphicItem.appContext.getResources().getString(resourceId11);
        // The ratio uses the unrounded values. For example, 30 / 20 shows as 1.5. A zero-length D2
        // leaves the ratio undefined, so it shows as "--".
        str3 += "\uff08D\uff09" + ": " + (value2 == 0 ? "--" : String.valueOf(Math.round(value1 / value2 * 10) / 10f));
        canvas.drawText(str3,
                hitArea.x + GraphicItem.markSize / 2, hitArea.y + lineOffset * 3, paint);


    }

    /**
     * Matches the three rows drawn: D1, D2 and the ratio.
     */
    @Override
    public int getLineCount() {
        return 3;
    }

    /**
     * Fills d1Start, d1End, d2Start and d2End in that order, one per call. Once draw has placed
     * defaults, every call is ignored, so taps only set points before the first draw.
     */
    @Override
    public void addPoint(PointF focusPoint) {
        if (d1Start== null) {
            d1Start = new MeasureItem.Handle(focusPoint.x, focusPoint.y, markStyle);
            selectedHandle = null;
        } else if (d1End == null) {
            d1End = new MeasureItem.Handle(focusPoint.x, focusPoint.y, markStyle);
            selectedHandle = null;
        }else if (d2Start== null) {
            d2Start = new MeasureItem.Handle(focusPoint.x, focusPoint.y, markStyle);
            selectedHandle = null;
        } else if (d2End == null) {
            d2End = new MeasureItem.Handle(focusPoint.x, focusPoint.y, markStyle);
            selectedHandle = null;
        }
    }
}
