/*
 * Measures the vertical gap between two horizontal lines, a top line and a movable bottom line,
 * and labels it in millimetres. addPoint places the top line and then the bottom line, and draw
 * creates any missing line at a default height. hitTest chooses which line a touch grabs, and
 * setHandlePosition and shiftHandle move it only while the bottom line stays below the top line.
 * getThicknessMm converts the pixel gap into the number that drawLabel shows.
 */
package app.measure;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.PointF;

import com.mimero.measurekit.USMarkView;

public class LineMeasureTool extends MeasureItem {

    /**
     * Only the y of each handle decides where its line is drawn and what is measured.
     */
    public Handle topLine = null;
    public Handle bottomLine = null;

    // Set when the bottom line was dragged out of the view and put back just below the top line.
    public boolean snapped = false;

    @Override
    public void onBitmapChanged(Bitmap bmOld, Bitmap bmNew) {
        super.onBitmapChanged(bmOld, bmNew);
    }

    @Override
    public void shiftHandle(float dx, float dy) {
        // Only the bottom line shifts here; a shift is also refused when dy is below topLine.y,
        // and any accepted shift clears snapped.
        if (selectedHandle == topLine) return;
        if (dy < topLine.y) return;
        snapped = false;

        super.shiftHandle(dx, dy);
    }

    @Override
    public void update() {
        // Drops both the grabbed handle and the box selection, so the next hitTest starts fresh.
        selectedHandle = null;
        selected = false;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        // Default placement puts the top line at (slot+1)/9 of the view height and the bottom line
        // a tenth of the height lower; with a 900 px view and slot 0 they land at 100 and 190 px.
        if (topLine == null) {
            topLine = new Handle(USMarkView.viewWidth / 2.0f, USMarkView.viewHeight * (slot + 1) / 9.0f, markStyle);
        }
        if (bottomLine == null) {
            bottomLine = new Handle(USMarkView.viewWidth / 2.0f, (slot + 1) * USMarkView.viewHeight / 9.0f + USMarkView.viewHeight / 10.0f, markStyle);
        }

        if (selected) {
            Paint boxPaint = new Paint();
            boxPaint.setStyle(Paint.Style.FILL);
            boxPaint.setColor(0x7000FF00);

            canvas.drawRect(hitArea.x, hitArea.y, hitArea.x + hitArea.width, hitArea.y + hitArea.height, boxPaint);
        }

        Paint linePaint = new Paint();
        linePaint.setStrokeWidth(0.5f * mmUnit);
        linePaint.setColor(Color.WHITE);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setPathEffect(new DashPathEffect(new float[]{30, 15, 30, 15}, 2));

        if (topLine != null) {
            // The vertical centre guide and the top line share the blue dashed paint, and the
            // bottom line then switches to yellow.
            linePaint.setColor(Color.parseColor("#6699FF"));
            linePaint.setStrokeWidth(0.5f * mmUnit);
            canvas.drawLine(USMarkView.viewWidth / 2.0f, 0, USMarkView.viewWidth / 2.0f, USMarkView.viewHeight, linePaint);

            Path path = new Path();
            path.moveTo(0, topLine.y);
            path.lineTo(USMarkView.viewWidth, topLine.y);
            canvas.drawPath(path, linePaint);

            linePaint.setColor(Color.YELLOW);

            if (bottomLine != null) {
                // Colour and width mark the grabbed bottom line; snapped is checked last, so red
                // overrides the selection colour.
                if (selectedHandle == bottomLine) {
                    linePaint.setColor(Color.parseColor("#009966"));
                    linePaint.setStrokeWidth(0.8f * mmUnit);
                } else {
                    linePaint.setStrokeWidth(0.6f * mmUnit);
                }
                if (snapped)
                    linePaint.setColor(Color.RED);
                Path path1 = new Path();
                path1.moveTo(0, bottomLine.y);
                path1.lineTo(USMarkView.viewWidth, bottomLine.y);
                canvas.drawPath(path1, linePaint);
            }
        }

        drawLabel(canvas);
    }

    private void drawLabel(Canvas canvas) {
        Paint p = new Paint();
        p.setColor(Color.YELLOW);
        p.setStrokeWidth(2.0f);
        p.setTextSize(baseTextSize);
        PathEffect pe = new DashPathEffect(new float[]{30, 15, 30, 15}, 2);
        p.setPathEffect(pe);
        int ResID = appContext.getResources().getIdentifier("human_back_fat", "string", appContext.getPackageName());
        // Shows -- in place of a number until both lines exist.
        if (topLine != null && bottomLine != null) {
            String info = appContext.getResources().getString(ResID) + ": " + String.valueOf(getThicknessMm()) + "mm";
            canvas.drawText(info, hitArea.x + (markSize / 2.0f), hitArea.y + lineOffset, p);
        } else {
            String info = appContext.getResources().getString(ResID) + ": " + "--" + "mm";
            canvas.drawText(info, hitArea.x + (markSize / 2.0f), hitArea.y + lineOffset, p);
        }
    }

    @Override
    public GraphicItem hitTest(PointF pt) {
        // The bottom line is tested before the top, so when both lie within minSpacing of the
        // touch, the bottom line is grabbed. A handle still selected from an earlier hit also
        // returns the item until update clears it.
        if (bottomLine != null) {
            if (Math.abs(pt.y - bottomLine.y) < minSpacing)
                selectedHandle = bottomLine;

            if (selectedHandle != null) return this;
        }

        if (topLine != null) {
            if (Math.abs(pt.y - topLine.y) < minSpacing)
                selectedHandle = topLine;

            if (selectedHandle != null) return this;
        }

        // Touches away from both lines fall back to the hit box, which selects the whole item
        // rather than a handle.
        if (super.hitTest2(pt)) {
            selected = true;
            return this;
        }

        selectedHandle = null;
        selected = false;
        return null;
    }

    @Override
    public void setHandlePosition(float x, float y) {
        if (selectedHandle != null) {
            float topY = topLine.y;

            // A move is accepted only when the target stays more than 2 scaled units below the top
            // line: with scale2 0.1 and the top at 100, y 125 gives 2.5 and moves, while y 115
            // gives 1.5 and is ignored.
            if ((y - topY) * this.scale2 > 2) {
                selectedHandle.x = x;
                selectedHandle.y = y;
                snapped = false;
            }

        } else if (bottomLine != null) {
            // With no handle grabbed, a y at or above the view's top edge snaps the bottom line to
            // 10/scale2 below the top line (20 px when scale2 is 0.5) and sets snapped, which
            // draws it red.
            if (y <= 0) {
                snapped = true;
                bottomLine.x = topLine.x;
                bottomLine.y = topLine.y + 10 / this.scale2;
            } else if ((y - topLine.y) * this.scale2 > 2) {
                bottomLine.x = x;
                bottomLine.y = y;
                snapped = false;
            }
        }
    }

    @Override
    public boolean isComplete() {
        return (topLine != null && bottomLine != null);
    }

    public float getThicknessMm() {
        float distance = 0;
        if (topLine != null && bottomLine != null) {
            // Converts the pixel gap through scale2 and scale, then rounds to one decimal: a 123.4
            // px gap with scale2 0.1 and scale 1 gives 12.34, and 123.4 + 0.5 truncates to 123,
            // giving 12.3.
            distance = (int) ((Math.abs(bottomLine.y - topLine.y) * this.scale2 * scale * 10) + 0.5f) / 10f;
        }
        return distance;
    }

    public void setSnapped(boolean b) {
        snapped = b;
    }

    @Override
    public void addPoint(PointF newPoint) {
        // The first point becomes the top line and the second the bottom line; later points change
        // nothing once both exist.
        if (topLine == null) {
            topLine = new Handle(newPoint.x, newPoint.y, markStyle);
            selectedHandle = null;
        } else if (bottomLine == null) {
            bottomLine = new Handle(newPoint.x, newPoint.y, markStyle);
            selectedHandle = null;
        }
    }

    @Override
    public Handle getSelectedHandle() {
        return selectedHandle;
    }

    @Override
    public boolean isRotatable() {
        return true;
    }
}
