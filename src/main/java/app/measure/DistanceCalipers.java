/*
 * Keeps two vertical calipers that a user places or drags on an image and reports the horizontal
 * gap between them. Calipers come from addPoint, or draw fills any missing one at a default spot,
 * so after the first draw both always exist. hitTest picks a caliper by its x distance from the
 * touch and stores it in selectedHandle, which callers read through getSelectedHandle; update
 * clears that selection. draw lays down the dashed caliper lines and a span line with arrowheads,
 * then the icon and the value label.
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

public class DistanceCalipers extends MeasureItem {
    /**
     * Set by addPoint or, if still null, by draw. Only a Handle's x is read here: hits, distance
     * and drawing all use x alone.
     */
    public Handle leftCaliper = null;
    public Handle rightCaliper = null;

    @Override
    public boolean isComplete() {
        return (leftCaliper != null) && (rightCaliper != null);
    }

    @Override
    public GraphicItem hitTest(PointF pt) {
        // The right caliper is tried first, so when both lie within reach the right one wins. Only
        // the horizontal gap counts: a touch anywhere up or down the caliper line, within 4 mmUnit
        // of its x, selects it.
        if (rightCaliper != null) {
            if (Math.abs(pt.x - rightCaliper.x) < mmUnit * 4) {
                selectedHandle = rightCaliper;
            }

            // selectedHandle is cleared only on a miss or by update, so a handle kept from an
            // earlier hit also returns this item here.
            if (selectedHandle != null) return this;
        }

        if (leftCaliper != null) {
            if (Math.abs(pt.x - leftCaliper.x) < mmUnit * 4) {
                selectedHandle = leftCaliper;
            }

            if (selectedHandle != null) return this;
        }

        // With no caliper near, fall back to the base class's hit test, which selects the whole
        // item rather than a handle.
        if (super.hitTest2(pt)) {
            selected = true;
            return this;
        }

        // A miss clears both kinds of selection.
        selectedHandle = null;
        selected = false;
        return null;
    }

    @Override
    public void addPoint(PointF pt) {
        // Fills the left caliper, then the right, and ignores any further points. Once draw has
        // created default calipers, both are set and this does nothing.
        if (leftCaliper == null) {
            leftCaliper = new Handle(pt.x, pt.y, markStyle);
            selectedHandle = null;
        } else if (rightCaliper == null) {
            rightCaliper = new Handle(pt.x, pt.y, markStyle);
            selectedHandle = null;
        }
    }

    @Override
    public void update() {
        selectedHandle = null;
        selected = false;
    }

    private void drawLabel(Canvas canvas) {
        if (selected == true) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0x7000FF00);
            canvas.drawRect(hitArea.x, hitArea.y, hitArea.x + hitArea.width,
                    hitArea.y + hitArea.height, paint);
        }

        // Scales the icon to half of markSize on each side: a 64 px icon with markSize 48 gets
        // scale 0.375 and draws 24 px wide. The text then starts markSize/2 right of hitArea.x,
        // just past the icon.
        Bitmap markBitmap = USMarkView.getBitmap(markStyle, false);
        float viewWidth = markBitmap.getWidth();
        float viewHeight = markBitmap.getHeight();
        /* set the scale rate of the bitmap */
        Matrix matrix = new Matrix();
        matrix.setScale(GraphicItem.markSize / viewWidth/2,
                GraphicItem.markSize / viewHeight/2);
        /* create a new bitmap with the matrix and original bitmap */
        Bitmap scaledBitmap = Bitmap.createBitmap(markBitmap, 0, 0, (int) viewWidth, (int) viewHeight, matrix, true);
        canvas.drawBitmap(scaledBitmap, hitArea.x, hitArea.y, null);

        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(baseTextSize);
        paint.setColor(Color.WHITE);

        // The gap is divided by offsetRatio and rounded to one decimal. A 200 px gap with
        // offsetRatio 50 gives 4.0, and 3.456 becomes 35/10 = 3.5.
        float bmTime = getDistance() / offsetRatio;
        bmTime = Math.round(bmTime * 10) / 10.0f;
        // The label text is looked up by resource name at run time. If the name is missing,
        // getIdentifier returns 0 and getString throws Resources.NotFoundException.
        int strId = GraphicItem.appContext.getResources().getIdentifier("human_bm_time", "string",
                GraphicItem.appContext.getPackageName());
        String reportStr = GraphicItem.appContext.getResources().getString(strId);
        reportStr += "："+bmTime;
        canvas.drawText(reportStr, hitArea.x + GraphicItem.markSize / 2,
                hitArea.y + lineOffset, paint);

    }

    public float getDistance() {
        // The absolute value gives the same result whichever caliper lies further left. The result
        // is 0 until both calipers exist.
        if (leftCaliper != null && rightCaliper != null) {
            return Math.abs(leftCaliper.x - rightCaliper.x);
        }

        return 0;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // Default calipers sit one eighth of the view width either side of centre, e.g. 300 and
        // 500 for an 800 px wide view, a gap of 200. After this both are non-null, so the later
        // null checks always pass.
        if (leftCaliper == null) {
            float x = USMarkView.viewWidth / 2.0f - USMarkView.viewWidth / 8.0f;
            leftCaliper = new Handle(x, 0, markStyle);
        }
        if (rightCaliper == null) {
            float x = USMarkView.viewWidth / 2.0f + USMarkView.viewWidth / 8.0f;
            rightCaliper = new Handle(x, 0, markStyle);
        }

        if (selected == true) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0x7000FF00);
            canvas.drawRect(hitArea.x, hitArea.y, hitArea.x + hitArea.width,
                    hitArea.y + hitArea.height, paint);
        }

        if (leftCaliper != null) {
            paint.setStrokeWidth(2);
            paint.setColor(Color.parseColor("#009966"));
            paint.setStyle(Paint.Style.STROKE);
            // Draws 10 px dashes with 10 px gaps. The effect stays on the shared paint after this
            // call.
            DashPathEffect dashPathEffect = new DashPathEffect(new float[] {10,10,10,10},2);
            paint.setPathEffect(dashPathEffect);
            // draw a dashed vertical line
            Path path = new Path();
            // Vertical markers run from 70% of the view height down to its bottom.
            path.moveTo(leftCaliper.x, USMarkView.viewHeight * 0.7f);
            path.lineTo(leftCaliper.x, USMarkView.viewHeight);
            canvas.drawPath(path, paint);

            if (rightCaliper != null) {
                path = new Path();
                path.moveTo(rightCaliper.x, USMarkView.viewHeight * 0.7f);
                path.lineTo(rightCaliper.x, USMarkView.viewHeight);
                canvas.drawPath(path, paint);
                paint.setColor(Color.parseColor("#CCCC66"));
                // draw horizontal line
                float startX;
                float endX;
                // Ordering the ends makes each arrowhead below point outward at its own end,
                // whichever caliper is further left.
                if (leftCaliper.x < rightCaliper.x) {
                    startX = leftCaliper.x;
                    endX = rightCaliper.x;
                } else {
                    startX = rightCaliper.x;
                    endX = leftCaliper.x;
                }
                path = new Path();
                path.moveTo(startX, USMarkView.viewHeight * 0.85f);
                path.lineTo(endX, USMarkView.viewHeight * 0.85f);
                canvas.drawPath(path, paint);
                // draw arrow
                int arrowLen = 20;
                path = new Path();
                path.moveTo(startX, USMarkView.viewHeight * 0.85f);
                path.lineTo(startX+arrowLen, USMarkView.viewHeight * 0.85f-arrowLen);
                canvas.drawPath(path, paint);
                path = new Path();
                path.moveTo(startX, USMarkView.viewHeight * 0.85f);
                path.lineTo(startX+arrowLen, USMarkView.viewHeight * 0.85f+arrowLen);
                canvas.drawPath(path, paint);

                path = new Path();
                path.moveTo(endX, USMarkView.viewHeight * 0.85f);
                path.lineTo(endX-arrowLen, USMarkView.viewHeight * 0.85f-arrowLen);
                canvas.drawPath(path, paint);
                path = new Path();
                path.moveTo(endX, USMarkView.viewHeight * 0.85f);
                path.lineTo(endX-arrowLen, USMarkView.viewHeight * 0.85f+arrowLen);
                canvas.drawPath(path, paint);

            }
        }

        // The label is drawn last so it sits on top of the caliper lines.
        drawLabel(canvas);
    }

    @Override
    public Handle getSelectedHandle() {
        return selectedHandle;
    }
}
