/*
 * Collects tapped points into a polygon outline, draws it as a dashed white path, and labels it
 * with an estimated area. addPoint appends vertices until close marks the outline finished, and
 * the next addPoint then starts a new outline. draw builds the path from points and closes it only
 * once complete. drawAreaLabel then highlights the hit box when selected2 is set, stamps a mark
 * bitmap and writes the result of computeArea.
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
import android.graphics.RectF;
import android.graphics.Region;

import com.mimero.measurekit.USMarkView;

import java.io.Serializable;
import java.util.ArrayList;

public class AreaMeasureTool extends MeasureItem implements Serializable {

    public ArrayList<PointF> points = new ArrayList<PointF>();
    public PointF anchorPoint;
    public Handle handle = null;
    public boolean selected2 = false;
    /**
     * Set by close or finish; isComplete needs it, and addPoint reads it to decide whether to
     * start a new outline.
     */
    public boolean closed = false;

    @Override
    public void onBitmapChanged(Bitmap bmOld, Bitmap bmNew) {
        super.onBitmapChanged(bmOld, bmNew);
    }

    @Override
    public void update() {
        // Clears the flag that hitTest sets, so the highlight box disappears until the next
        // successful hit.
        selected2 = false;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        Paint paint = new Paint();
        paint.setStrokeWidth(2);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        float intervals[] = new float[]{10, 10, 10, 10};
        DashPathEffect dashPath = new DashPathEffect(intervals, 2);
        paint.setPathEffect(dashPath);

        Path path = buildPath();
        if (path != null) {
            // An open outline is drawn as a polyline, and the segment back to the first point
            // appears only after close.
            if (isComplete()) {
                path.close();
            }
            canvas.drawPath(path, paint);
            drawAreaLabel(canvas);
        }
    }

    @Override
    public GraphicItem hitTest(PointF pt) {
        if (super.hitTest2(pt)) {
            selected2 = true;
            return this;
        }
        selected2 = false;
        return null;
    }

    @Override
    public void addPoint(PointF newPoint) {
        // A closed outline is replaced rather than extended: the list is emptied and the new point
        // becomes both anchorPoint and the first vertex.
        if (closed) {
            points.clear();

            anchorPoint = newPoint;
            closed = false;
            points.add(newPoint);
        } else {
            points.add(newPoint);
        }
    }

    @Override
    public boolean isComplete() {
        return points.size() > 0 && closed;
    }

    @Override
    public boolean isSelected() {
        return selected2;
    }

    @Override
    public void setScale2(float s) {
        super.setScale2(s);
    }

    @Override
    public HitBox getHitArea() {
        return super.getHitArea();
    }

    /**
     * Estimates the area by sampling: the path becomes a Region clipped to its own integer bounds,
     * and each grid point at multiples of 10 px across the view is tested; each hit stands for one
     * 10 by 10 px cell.
     */
    public float computeArea(Canvas canvas) {
        Path path = buildPath();
        if (path == null)
            return 0;
        RectF bound = new RectF();
        path.computeBounds(bound, true);

        Region region = new Region();
        // Region.setPath fills the path, so an outline that is not yet closed is measured as if
        // its last point joined its first.
        region.setPath(path, new Region((int) bound.left, (int) bound.top, (int) bound.right, (int) bound.bottom));
        // Count sample points on a 10 px grid that fall inside the outline.
        int w = USMarkView.viewWidth / 10;
        int h = USMarkView.viewHeight / 10;

        int p = 0;
        for (int i = 0; i < w; i++)
            for (int j = 0; j < h; j++) {
                if (region.contains(i * 10, j * 10)) p++;
            }
        if (p == 0)
            return 0;

        // The cell count times 100 px², times scale2 squared, divided by 100; for example, 50 hits
        // with scale2 0.2 give 50*100*0.04/100 = 2.0.
        return p * 10 * 10 * scale2 * scale2 / 100.0f;
    }

    public boolean isClosed() {
        return closed;
    }

    public void close() {
        closed = true;
    }

    public void finish() {
        close();
    }

    @Override
    public boolean isDashed() {
        return true;
    }

    public void drawAreaLabel(Canvas cv) {
        if (selected2) {
            Paint boxPaint = new Paint();
            boxPaint.setStyle(Paint.Style.FILL);
            boxPaint.setColor(0x7000FF00);

            cv.drawRect(hitArea.x, hitArea.y, hitArea.x + hitArea.width, hitArea.y + hitArea.height, boxPaint);
        }
        Bitmap bmMark = USMarkView.getBitmap(markStyle, false);
        float markw = bmMark.getWidth();
        float markh = bmMark.getHeight();
        Matrix matrix = new Matrix();
        // Scales the mark bitmap to half of markSize in each direction, whatever its source size.
        float scaleW = markSize / markw / 2;
        float scaleH = markSize / markh / 2;
        matrix.setScale(scaleW, scaleH);
        Bitmap bmp = Bitmap.createBitmap(bmMark, 0, 0, (int) markw, (int) markh, matrix, true);

        cv.drawBitmap(bmp, hitArea.x, hitArea.y, null);

        Paint p = new Paint();
        p.setColor(Color.WHITE);
        p.setStrokeWidth(2.0f);
        p.setTextSize(baseTextSize);

        float value = computeArea(cv);
        // Rounds to two decimals: 3.14159 becomes 314.159, rounds to 314 and ends as 3.14.
        value = Math.round(value * 100) / 100f;
        String info = String.valueOf(value);
        int resID = appContext.getResources().getIdentifier("human_area1", "string", appContext.getPackageName());
        info = appContext.getResources().getString(resID) + ": " + info + "cm\u00B2";
        cv.drawText(info, hitArea.x + (markSize / 2.0f), hitArea.y + lineOffset, p);
    }

    /**
     * Returns null when there are no points, which draw and computeArea treat as nothing to draw
     * and zero area; closing the path is left to the caller.
     */
    public Path buildPath() {
        if (points.size() > 0) {
            Path path = new Path();
            path.moveTo(points.get(0).x, points.get(0).y);

            for (int i = 1; i < points.size(); i++) {
                path.lineTo(points.get(i).x, points.get(i).y);
            }

            return path;
        }

        return null;
    }

    public ArrayList<PointF> getPoints() {
        return points;
    }
}
