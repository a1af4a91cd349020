/*
 * Two-point diameter measurement drawn on a canvas. The first two addPoint calls place the start
 * and end handles; after that, draw renders a dashed line between them, a perpendicular tick at
 * each end and a text label. computeDiameter scales the handle distance by scale2 and passes any
 * positive result to the FlowTrace listener. drawLabel calls computeDiameter, so the listener is
 * notified again on every redraw. hitTest sets selectedHandle or selected, and drawLabel and
 * drawEndTicks use these for their highlight colours.
 */
package app.measure;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import java.io.Serializable;

public class DiameterLine extends MeasureItem implements Serializable {
	public Handle startHandle = null; // first control point
	public Handle endHandle = null;   // last control point
    public float width;
	/**
	 * Receives each positive diameter that computeDiameter produces.
	 */
	public FlowTrace listener = null;

	//-----------------------------------------------------------------------
	@Override
	public void onBitmapChanged(Bitmap src, Bitmap dst) {
		super.onBitmapChanged(src, dst);
	}

	//-----------------------------------------------------------------------
	@Override
	public void update() {
		// Clears selection, so the next draw uses default colours and no highlight rectangle.
		selectedHandle = null;
		selected = false;
	}

	//-----------------------------------------------------------------------
	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);

		// drawEndTicks dereferences both handles, so it must stay behind this guard.
		if (startHandle == null || endHandle == null)
			return;

		// ---------- Path between the control points ----------
		Paint shapePaint = new Paint();
		shapePaint.setStrokeWidth(2f);
    	shapePaint.setColor(0xFFFFFFFF);
		shapePaint.setStyle(Paint.Style.STROKE);
	    shapePaint.setAntiAlias(true);
	    float[] intervals = new float[] { 10, 10, 10, 10 };
	    // Dashes are 10 px on and 10 px off, and the pattern starts 2 px into its first dash.
	    DashPathEffect dashPath = new DashPathEffect(intervals, 2);
	    shapePaint.setPathEffect(dashPath);

	    Path path = new Path();
	    path.moveTo(startHandle.x, startHandle.y);
		path.lineTo(endHandle.x, endHandle.y);
		
		// draw the line between both handles
		canvas.drawPath(path, shapePaint);
		
		// ---------- Ending ticks ----------
		drawEndTicks(canvas);

		// ---------- Label ----------
		drawLabel(canvas);     
	}

	//-----------------------------------------------------------------------
	@Override
	public GraphicItem hitTest(PointF point) {
		
		// test end handle
		if (endHandle != null)
			if ((selectedHandle = endHandle.findHandle(point)) != null)
				return this;

		// test start handle
		if (startHandle != null)
			if ((selectedHandle = startHandle.findHandle(point)) != null)
				return this;

		// test if clicked point is inside the hit area
		if(super.hitTest2(point)) {
			// Reached only when neither handle was hit; the end handle is tested first, so it wins
			// when the two handles overlap.
			selected = true;
			return this;
		}

		// A miss clears both kinds of selection.
		selectedHandle = null;
		selected = false;
		return null;
	}

	//-----------------------------------------------------------------------
	@Override
	public boolean isLabelled() {
		return true;
	}

	//-----------------------------------------------------------------------
	@Override
	public boolean isComplete() {
		// True only after the second addPoint call.
		return startHandle != null && endHandle != null;
	}

	//-----------------------------------------------------------------------
	public float computeDiameter() {
		// diameter is the scaled distance between the 2 selected points
		float d = 0;

		// Example: start (0,0) and end (30,40) give a raw distance of 50; with scale2 = 0.1 the
		// result is 5.0. If a handle is missing or the handles coincide, d stays 0 and the
		// listener is not called.
		if (startHandle != null && endHandle != null) {
			float x = startHandle.x - endHandle.x;
			float y = startHandle.y - endHandle.y;
			d = (float)Math.sqrt(x * x + y * y);
			d *= scale2;
		}

		if(d > 0 && listener != null) {
			listener.setVesselDiameter(d);
		}
		
		return d;	
	}

    /**
     * Same formula as computeDiameter but unscaled and without notifying the listener.
     */
    public float distance(PointF point1, PointF point2) {
        float dx = point1.x - point2.x;
        float dy = point1.y - point2.y;
        return (float)Math.sqrt(dx * dx + dy * dy);
    }

	//-----------------------------------------------------------------------
	public void drawEndTicks(Canvas canvas) {
		// Half-length of each tick, so a whole tick spans 10 mmUnit centred on its handle.
		float length = 5.0f * mmUnit;
		float a0;
		double a1, a2;
		float x1, y1, x2, y2;
		PointF p1, p2;
		
		// a0 is the direction from end to start; a1 and a2 are offset by ±90° from it. Example:
		// start (10,0), end (0,0) gives a0 = 0 and y1 = -length, so the start tick runs vertically
		// from (10,length) to (10,-length).
		a0 = (float) Math.atan2(startHandle.y - endHandle.y, startHandle.x - endHandle.x); 

		// ticks at starting handle
		a1 = a0 - Math.PI / 2.0;

		x1 = (float) (length * Math.cos(a1));
		y1 = (float) (length * Math.sin(a1));
		a2 = a0 + Math.PI / 2.0;
		x2 = (float) (length * Math.cos(a2));
		y2 = (float) (length * Math.sin(a2));

		p1 = new PointF(startHandle.x - x1, startHandle.y - y1);
		p2 = new PointF(startHandle.x - x2, startHandle.y - y2);

		Path path1 = new Path();
		path1.moveTo(p1.x, p1.y);
		path1.lineTo(p2.x, p2.y);
	    		
		// ticks at ending handle
		a1 = a0 - Math.PI / 2.0;
		// The line direction a0 is unchanged, so these offsets match the start tick's and the end
		// tick stays parallel to it.
		x1 = (float) (length * Math.cos(a1));
		y1 = (float) (length * Math.sin(a1));
		a2 = a0 + Math.PI / 2.0;
		x2 = (float) (length * Math.cos(a2));
		y2 = (float) (length * Math.sin(a2));

		p1 = new PointF(endHandle.x - x1, endHandle.y - y1);
		p2 = new PointF(endHandle.x - x2, endHandle.y - y2);

		Path path2 = new Path();
		path2.moveTo(p1.x, p1.y);
		path2.lineTo(p2.x, p2.y);
		// On a two-point path, close adds a segment back to the first point.
		path2.close();

		// paint the dashed lines
		Paint paint = new Paint();
		paint.setStrokeWidth(2f);
    	paint.setColor(0xFFFFFFFF);
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
	    float[] intervals = new float[] { 10, 10, 10, 10 };
	    DashPathEffect dashPath = new DashPathEffect(intervals, 2);
	    paint.setPathEffect(dashPath);

	    // Green marks the start tick while the start handle is selected.
	    if (selectedHandle == startHandle) {
	    	paint.setColor(Color.parseColor("#009966"));
	    }
		canvas.drawPath(path1, paint);

	    // Reset to white after the start tick so the end tick is not drawn green too.
	    if (selectedHandle == startHandle) {
	    	paint.setColor(0xFFFFFFFF);
	    }
	    else if (selectedHandle == endHandle) {
	    	paint.setColor(Color.parseColor("#009966"));
	    }

		canvas.drawPath(path2, paint);
	}

	//-----------------------------------------------------------------------
	@Override
	public void addPoint(PointF point) {
		// The first call sets the start handle and the second sets the end handle and computes the
		// diameter; later calls do nothing.
		if (startHandle == null) {
			startHandle = new Handle(point.x, point.y, markStyle);
			selectedHandle = null;
			return;
		}
		else if (endHandle == null) {
			endHandle = new Handle(point.x, point.y, markStyle);
			selectedHandle = null;
			computeDiameter();
		}
	}

	//-----------------------------------------------------------------------
	public void drawLabel(Canvas canvas) {
		
		// A selected item gets a translucent green fill over its hit area.
		if(selected) {
			Paint rectPaint = new Paint();
			rectPaint.setStyle(Paint.Style.FILL);
			rectPaint.setColor(0x7000FF00);
			canvas.drawRect(hitArea.x, hitArea.y, hitArea.x + hitArea.width, hitArea.y + hitArea.height, rectPaint);
		}

		Paint textPaint = new Paint();
    	textPaint.setColor(0xFFFFFFFF);
    	textPaint.setStrokeWidth(2f);

		textPaint.setTextSize(MeasureItem.baseTextSize);
		int diamId = appContext.getResources().getIdentifier("human_pw_diam", "string", appContext.getPackageName());
        // Rounds to two decimals, for example 12.3456 → 1234.56 → 1235 → 12.35.
        float diam = Math.round(computeDiameter()*100.0f)/100.0f;
		String text = appContext.getResources().getString(diamId) + ": " + diam + "mm";
        // The text starts half a mark size right of the hit area's left edge and lineOffset below
        // its top.
        canvas.drawText(text, hitArea.x + GraphicItem.markSize / 2.0f, hitArea.y + lineOffset, textPaint);
	}

	//-----------------------------------------------------------------------
	public PointF intersectCircle(float r, PointF p1, PointF p2) {
		// compute equation of the line defined by the parameters p1 and p2 (y = m * x + b)
		if(p1.x == p2.x)
			return new PointF(p1.x, p2.y >= p1.y ? p1.y + r : p1.y - r);

		// Vertical lines are handled above because the slope would divide by zero; there the point
		// r along the line from p1 toward p2 is returned.
		double m = (1.0 * (p1.y - p2.y)) / (p1.x - p2.x);
		double b = p1.y - m * p1.x;
		// compute for the circle-line intersections and choose which one is in the visible region
		
		double a = Math.pow(m, 2.0) + 1.0;
		// Substituting y = m·x + b into the circle of radius r centred at p1 gives a·x² + bq·x + c
		// = 0.
		double bq = 2.0 * (m * (b - p1.y) - p1.x);
		double c = Math.pow(p1.x, 2.0) + Math.pow((b - p1.y), 2.0) - Math.pow(r, 2.0);
		double x1 = (-bq + Math.sqrt(Math.pow(bq, 2.0) - 4.0 * a * c)) / (2.0 * a);
		double x2 = (-bq - Math.sqrt(Math.pow(bq, 2.0) - 4.0 * a * c)) / (2.0 * a);
		double x, y;
		
		// Prefers a root whose x lies between p1.x and p2.x. Example: p1 (0,0), p2 (10,0), r = 3
		// gives roots 3 and -3, so the result is (3,0). If the line misses the circle, the square
		// root is NaN, every comparison fails and x becomes 0.
		if(x1 == x2)
			x = x1;
		else if((p1.x <= x1 && x1 <= p2.x) || (p2.x <= x1) && (x1 <= p1.x))
			x = x1;
		else if((p1.x <= x2 && x2 <= p2.x) || (p2.x <= x2) && (x2 <= p1.x))
			x = x2;
		else 
			x = 0;
		
		y = m * x + b;
		
		return new PointF((float)x, (float)y);
	}

	//-----------------------------------------------------------------------
	public void rotatePoint(PointF p, int deg, PointF pOrigin) {
		float x, y;
		// Rotates p in place by deg degrees about pOrigin. For example, (1,0) about the origin by
		// 90 becomes about (0,1).
		x = p.x - pOrigin.x;
		y = p.y - pOrigin.y;
		double angle = (float) (deg / 180.0f * Math.PI);
		float pp0x = (float) (x * Math.cos(angle) - y * Math.sin(angle));
		float pp0y = (float) (x * Math.sin(angle) + y * Math.cos(angle));
		pp0x += pOrigin.x;
		pp0y += pOrigin.y;

		p.x = pp0x;
		p.y = pp0y;
	}

	//-----------------------------------------------------------------------
	@Override
	public int getLineCount() {
		return 2;
	}

	//-----------------------------------------------------------------------
	public void setWidth(float width) {
		this.width = width;
	}

	//-----------------------------------------------------------------------
	public void setListener(FlowTrace listener) {
		// This listener is the one computeDiameter notifies.
		this.listener = listener;
	}

	//-----------------------------------------------------------------------
	@Override
	public Handle getSelectedHandle() {
		// The handle found by the last hitTest; null after update, addPoint or a miss.
		return selectedHandle;
	}


}
