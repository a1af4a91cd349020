/*
 * Draws and edits a two-point arrow annotation on the measurement view. Points come from addPoint,
 * start first and then end, or draw places default handles around the view centre if they are
 * still missing. draw builds a paint in the static lineColor and hands the handle coordinates to
 * drawArrow, which fills a tapered shaft and then drawArrowHead's triangle, both sized by a factor
 * taken from the arrow's length. hitTest and update share the selectedHandle and selected fields
 * with the base class.
 */
package app.measure;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import com.mimero.measurekit.USMarkView;

import java.io.Serializable;

public class ArrowLine extends MeasureItem implements Serializable {

    /**
     * Static, so one colour applies to every ArrowLine, and setLineColor changes all of them from
     * their next draw.
     */
    public static	int	lineColor = Color.YELLOW;

    public static void setLineColor(int color) {  // AARRGGBB  == alpha, red, green, blue
        lineColor = color;
    }

    /**
     * Base sizes in canvas units, multiplied by clampScale's factor; SCALE_BASE is the length at
     * which that factor is 1.
     */
    public final static float HEAD_LENGTH = 30f;
    public final static float TAIL_WIDTH  = 5f;
    public final static float HEAD_WIDTH  = 15f;
    public final static float SCALE_BASE  = 200f;
    public final static float MIN_SCALE   = 0.5f;
    public final static float MAX_SCALE   = 2.0f;

    /**
     * Both stay null until addPoint sets them or draw fills in a default.
     */
    public Handle start = null;      // 起点
    public Handle end = null;        // 终点
	
	public ArrowLine() {
        start = null;
		end = null;
	}
	
    @Override
    public void onBitmapChanged(Bitmap newBitmap, Bitmap oldBitmap) {
        super.onBitmapChanged(newBitmap, oldBitmap);
    }	

	@Override
	public void update() {
		// Clears only the selection state; handle positions are kept.
		selectedHandle = null;
        selected = false;
	}
	
	@Override
	public void draw(Canvas canvas) {
        super.draw(canvas);

        // Default ends sit one eighth of the view width either side of the centre, e.g. an
        // 800-wide view gives x 300 and 500, so an unplaced arrow spans a quarter of the width and
        // isComplete is true after the first draw.
        if (start == null) {
            start = new Handle(USMarkView.viewWidth/2.0f - USMarkView.viewWidth/8.0f, USMarkView.viewHeight/2.0f, markStyle);
        }

        if (end == null) {
            end = new Handle(USMarkView.viewWidth/2.0f + USMarkView.viewWidth/8.0f, USMarkView.viewHeight/2.0f, markStyle);
        }

        if (start != null && end != null) {
            Paint paint = new Paint();
            paint.setColor(lineColor);
            paint.setStyle(Paint.Style.STROKE); // Draw the outline of the shape
            paint.setAntiAlias(true);  //Anti alising
            paint.setPathEffect(null);
            drawArrow(canvas, start.x, start.y, end.x, end.y, paint);
		}
	}
	
	@Override
	public GraphicItem hitTest(PointF point) {
        // End is tested before start, so where the two handles overlap the end handle is picked.
        if (end != null) {
            selectedHandle = end.findHandle(point);
            if (selectedHandle != null)
                return this;
        }

        if (start != null) {
            selectedHandle = start.findHandle(point);
            if (selectedHandle != null) {
                return this;
            }
        }

        // A body hit marks the whole item selected while selectedHandle keeps the null left by the
        // failed handle tests.
        if (super.hitTest2(point)) {
            selected = true;
            return this;
        }

        // A miss clears both selection fields, so a stale handle is not dragged later.
        selectedHandle = null;
        selected = false;
        return null;
	}
	
	@Override
	public boolean isComplete() {
		return (start != null && end != null);
	}

    @Override
    public int getType() {
        return 3;
    }
	
	public float getLength() {
		if (start != null && end != null) {
            float x = (start.x - end.x);
            float y = (start.y - end.y);
			// Screen distance times scale2 from the base class, e.g. handles 3 and 4 apart on each
			// axis give 5 * scale2.
			return (float)Math.sqrt(x*x + y*y) * scale2;
		} else
			return 0;
	}

    public final float distance(float x1, float y1, float x2, float y2) {
        float dx = x2 - x1;
        float dy = y2 - y1;
        return (float)Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Returns length / 200 kept within 0.5 to 2, e.g. 50 gives 0.5 (clamped from 0.25), 300 gives
     * 1.5, 600 gives 2.
     */
    public final float clampScale(float length) {
        float scale = length / SCALE_BASE;
        if (scale < MIN_SCALE) return MIN_SCALE;
        if (scale > MAX_SCALE) return MAX_SCALE;
        return scale;
    }

    @Override
    public void addPoint(PointF point) {
        if (start == null) {
            start = new Handle(point.x, point.y, markStyle);
            selectedHandle = null;
        } else if (end == null) {
            end = new Handle(point.x, point.y, markStyle);
            selectedHandle = null;
        }
    }

    /**
     * Fills a triangle with its tip at the end point and two back corners headLength away, 30
     * degrees either side of the shaft direction.
     */
    public final void drawArrowHead(Canvas canvas, float startX, float startY, float endX, float endY, Paint paint, float headLength) {
        double angle = Math.atan2((double)(endY - startY), (double)(endX - startX));
        double headAngle = Math.PI / 6; // control arrow head angle

        // Subtracting moves the corners back from the tip towards the start.
        float x1 = (float)(endX - headLength * Math.cos(angle - headAngle));
        float y1 = (float)(endY - headLength * Math.sin(angle - headAngle));
        float x2 = (float)(endX - headLength * Math.cos(angle + headAngle));
        float y2 = (float)(endY - headLength * Math.sin(angle + headAngle));

        Path headPath = new Path();
        headPath.moveTo(endX, endY);
        headPath.lineTo(x1, y1);
        headPath.lineTo(x2, y2);
        headPath.close();

        paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(headPath, paint);
    }
	
	/**
	 * Draws a solid arrow from (ax, ay) to (bx, by); the shaft stops inside the head triangle, so
	 * both shapes read as one.
	 */
	public final void drawArrow(Canvas canvas, float ax, float ay, float bx, float by, Paint paint) {
        float lineLength = distance(ax, ay, bx, by);  // distance between start(ax, ay) and end(bx, by)
        float scale = clampScale(lineLength);

        float scaledHeadLength = HEAD_LENGTH * scale;  // arrow head length
        float scaledTailWidth  = TAIL_WIDTH * scale;   // arrow tail width
        float scaledHeadWidth  = HEAD_WIDTH * scale;   // arrow head width

        float dx = bx - ax;  // delta x
        float dy = by - ay;  // delta y

        // Start and end coinciding would divide by zero below, so nothing is drawn.
        if (lineLength == 0) return;


        float ux = dx / lineLength;          // unit direction vector x
        float uy = dy / lineLength;          // unit direction vector y
        // Rotating the unit vector by 90 degrees gives the side direction used to widen the shaft.
        float nx = -uy;                      // normal vector (perpendicular) x
        float ny = ux;                       // normal vector y


        // Shaft ends half a head length before the tip, e.g. length 300 gives factor 1.5, head 45
        // and base 22.5 back, where the head is about 13 wide each side and the shaft only 11.25.
        float baseX = bx - scaledHeadLength * ux * 0.5f;
        float baseY = by - scaledHeadLength * uy * 0.5f;


        // Half widths, because each edge is offset to one side of the centre line.
        float twx = nx * scaledTailWidth / 2;  // tail width perpendicular x
        float twy = ny * scaledTailWidth / 2;  // tail width perpendicular y
        float hwx = nx * scaledHeadWidth / 2;  // head width perpendicular x
        float hwy = ny * scaledHeadWidth / 2;  // head width perpendicular y


        // A trapezoid widening from the tail width at the start to the head width at the base.
        Path arrowShaft = new Path();
        arrowShaft.moveTo(ax + twx, ay + twy);
        arrowShaft.lineTo(baseX + hwx, baseY + hwy);
        arrowShaft.lineTo(baseX - hwx, baseY - hwy);
        arrowShaft.lineTo(ax - twx, ay - twy);
        arrowShaft.close();

        // FILL overrides the STROKE style set in draw, so both shaft and head are solid.
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(arrowShaft, paint);

        drawArrowHead(canvas, ax, ay, bx, by, paint, scaledHeadLength);
    }

    @Override
    public Handle getSelectedHandle() {
        return selectedHandle;
    }
}
