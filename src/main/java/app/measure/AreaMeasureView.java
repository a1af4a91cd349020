/*
 * Draws and measures two ellipses, each set by three draggable handles: the first two handles are
 * the ends of one axis, and the third sets the other semi-axis. On every draw, fitEllipse snaps
 * that third handle back onto the ellipse. draw places any missing handle at a default based on
 * the view size and slot. It then outlines both ellipses, draws the handles and calls drawResults,
 * which shows both areas and their relative difference. hitTest and addPoint use the same six
 * handle fields in a fixed order. The area and circumference getters rebuild both semi-axes from
 * the current handle positions.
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
import java.text.DecimalFormat;

public class AreaMeasureView extends MeasureItem implements Serializable  {
	
	/**
	 * areaPoint1 and areaPoint2 are the chord ends of the first ellipse, and areaPoint3 marks the
	 * end of its other semi-axis; the circPoint handles play the same roles for the second
	 * ellipse.
	 */
	public Handle areaPoint1 = null;
	public Handle areaPoint2 = null;
	public Handle areaPoint3 = null;
	public Handle circPoint1 = null;
	public Handle circPoint2 = null;
	public Handle circPoint3 = null;
	public float ratio2 = 0;
	
	public PointF startPoint;
	
	@Override
	public int getLineCount() 
	{
		// Three, the number of text lines that drawResults writes next to the mark.
		return 3;
	}
	
	@Override
	public boolean isLocked() { return true; }
	
	@Override
	public void onBitmapChanged(Bitmap usImage, Bitmap sp)
	{
		super.onBitmapChanged(usImage, sp);
	}
	
	@Override
	public boolean isDashed() { return false; }
	
	@Override
	public void update() 
	{
		// Clears both the whole-item selection and the handle selection.
		selected = false;
		selectedHandle = null;
	}
	
	@Override
	public void draw(Canvas canvas) {
		
		super.draw(canvas);
		
		// Missing handles get defaults so the item can be drawn at once. For example, with
		// viewWidth 1000, viewHeight 800 and slot 0, the first axis runs from (500,300) to
		// (500,400) and the third handle starts at (625,350). Since this step fills all six
		// handles, isComplete is true after the first draw.
		if (areaPoint1 == null) areaPoint1 = new Handle(USMarkView.viewWidth / 2.0f, USMarkView.viewHeight * (slot+3)/ 8.0f, markStyle);
		if (areaPoint2 == null) areaPoint2 = new Handle(USMarkView.viewWidth / 2.0f, USMarkView.viewHeight * (slot+3)/ 8.0f + USMarkView.viewHeight / 8.0f, markStyle);
		if (areaPoint3 == null) areaPoint3 = new Handle(USMarkView.viewWidth / 2.0f + USMarkView.viewWidth / 8.0f, USMarkView.viewHeight * (slot+3)/ 8.0f + USMarkView.viewHeight / 16.0f, markStyle);

		// Each handle of the second ellipse starts 2 mmUnit inside the matching handle of the
		// first, so the two outlines do not start on top of each other.
		if (circPoint1 == null) circPoint1 = new Handle(USMarkView.viewWidth / 2.0f, USMarkView.viewHeight * (slot+3)/ 8.0f + 2*mmUnit, markStyle);
		if (circPoint2 == null) circPoint2 = new Handle(USMarkView.viewWidth / 2.0f, USMarkView.viewHeight * (slot+3)/ 8.0f + USMarkView.viewHeight / 8.0f - 2*mmUnit, markStyle);
		if (circPoint3 == null) circPoint3 = new Handle(USMarkView.viewWidth / 2.0f + USMarkView.viewWidth / 8.0f - 2*mmUnit, USMarkView.viewHeight * (slot+3)/ 8.0f + USMarkView.viewHeight / 16.0f, markStyle);
			
			if (areaPoint1 != null && areaPoint2 != null && areaPoint3 != null)
			{
				Paint paint = new Paint();
				paint.setStrokeWidth(2);
				paint.setColor(Color.WHITE); 
				paint.setStyle(Paint.Style.STROKE);
				paint.setPathEffect(new DashPathEffect(new float[] { 10,10,10,10}, 1));

				PointF p1 =  new PointF(areaPoint1.x, areaPoint1.y);
				PointF p2 =  new PointF(areaPoint2.x, areaPoint2.y);
				PointF p3 =  new PointF(areaPoint3.x, areaPoint3.y);

				EllipseFit fit = fitEllipse(p1, p2, p3);
				canvas.drawPath(fit.outline, paint);
				// Writing the returned point into areaPoint3 snaps the handle onto the end of the
				// second semi-axis. The area getters measure from the chord midpoint to this
				// handle, so their value matches the drawn outline once this has run.
				areaPoint3.x = fit.center.x;
				areaPoint3.y = fit.center.y;
			}

			if (circPoint1 != null && circPoint2 != null && circPoint3 != null)
			{
				Paint paint = new Paint();
				paint.setStrokeWidth(2);
				paint.setColor(Color.WHITE); 
				paint.setStyle(Paint.Style.STROKE);
				paint.setPathEffect(new DashPathEffect(new float[] { 10,10,10,10}, 1));

				PointF p1 =  new PointF(circPoint1.x, circPoint1.y);
				PointF p2 =  new PointF(circPoint2.x, circPoint2.y);
				PointF p3 =  new PointF(circPoint3.x, circPoint3.y);

				EllipseFit fit = fitEllipse(p1, p2, p3);
				canvas.drawPath(fit.outline, paint);
				// The same snapping applies to the second ellipse's third handle.
				circPoint3.x = fit.center.x;
				circPoint3.y = fit.center.y;
			}

			// Handles are drawn after the outlines so they sit on top of the dashed curves; the
			// selected one is found by reference comparison.
			if (areaPoint1 != null) areaPoint1.drawHandle(canvas, areaPoint1 == selectedHandle);
			if (areaPoint2 != null) areaPoint2.drawHandle(canvas, areaPoint2 == selectedHandle);
			if (areaPoint3 != null) areaPoint3.drawHandle(canvas, areaPoint3 == selectedHandle);
			if (circPoint1 != null) circPoint1.drawHandle(canvas, circPoint1 == selectedHandle);
			if (circPoint2 != null) circPoint2.drawHandle(canvas, circPoint2 == selectedHandle);
			if (circPoint3 != null) circPoint3.drawHandle(canvas, circPoint3 == selectedHandle);

			drawResults(canvas);
	}
	
	@Override
	public GraphicItem hitTest(PointF pt) 
	{
		// Handles are tried with the third handles first, and each findHandle result overwrites
		// selectedHandle. If no handle is hit, a hit from hitTest2 selects the whole item instead.
		if (areaPoint3 != null)
		{
			selectedHandle = areaPoint3.findHandle(pt);
			if (selectedHandle != null) 
				return this;
		}
		if (areaPoint2 != null)
		{
			selectedHandle = areaPoint2.findHandle(pt);
			if (selectedHandle != null) 
				return this;
		}
		if (areaPoint1 != null)
		{
			selectedHandle = areaPoint1.findHandle(pt);
			if (selectedHandle != null) 
				return this;
		}
		if (circPoint3 != null)
		{
			selectedHandle = circPoint3.findHandle(pt);
			if (selectedHandle != null) 
				return this;
		}
		if (circPoint2 != null)
		{
			selectedHandle = circPoint2.findHandle(pt);
			if (selectedHandle != null) 
				return this;
		}
		if (circPoint1 != null)
		{
			selectedHandle = circPoint1.findHandle(pt);
			if (selectedHandle != null) 
				return this;
		}
		if (super.hitTest2(pt))
		{
			selected = true;
			return this;
		}
		selected = false;
		selectedHandle = null;

		return null;
	}

	@Override
	public boolean isComplete() 
	{
		return areaPoint1 != null && areaPoint2 != null && areaPoint3 != null && circPoint1 != null && circPoint2 != null && circPoint3 != null;
	}
	

	/**
	 * Result of fitEllipse: the outline path to stroke and the point where the third handle is
	 * placed back.
	 */
	public static class EllipseFit {
	    public Path outline;
	    public PointF center;
	}
	
	/**
	 * Ellipse whose one axis is the chord p1-p2 and whose other semi-axis is the
	 * distance of p3 from that chord. The returned center is the point on the
	 * second axis where p3 is placed back.
	 */
	public final EllipseFit fitEllipse(PointF p1, PointF p2, PointF p3) {
	        float x1 = p1.x, y1 = p1.y;
	        float x2 = p2.x, y2 = p2.y;
	        float x3 = p3.x, y3 = p3.y;

	        // Semi-axis along the chord
	        float A = (float)Math.sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1)) / 2;

	        // Compute the angle of rotation (in radians)
	        float dx = x2 - x1;
	        // atan of the slope keeps the angle within −π/2..π/2. For a vertical chord, the float
	        // division gives ±Infinity, and atan turns that into ±π/2.
	        float angle = (float)Math.atan((y2 - y1) / dx);

	        float xc = (x1 + x2) / 2;
	        float yc = (y1 + y2) / 2;

	        // Other semi-axis: distance of p3 from the chord line
	        float b;
	        if (x2 == x1) {
	            b = Math.abs(x3 - x1); // Vertical line
	        } else {
	            float m = (y2 - y1) / (x2 - x1);
	            // Point-to-line distance, with the chord written as y = m·x + c, where c = (y1·x2
	            // − y2·x1)/(x2 − x1) is its intercept.
	            b = (float)Math.abs((x3 * m - y3 + (y1 * x2 - y2 * x1) / (x2 - x1)) / Math.sqrt(m * m + 1));
	        }

	        PointF center = new PointF();
	        // Evaluates the parametric ellipse at t = −π/2, where cos is 0 and sin is −1, which
	        // gives midpoint + b·(sin angle, −cos angle). Example: p1 (100,100), p2 (100,200), p3
	        // (50,150) give angle π/2, A 50 and b 50, so the point is (150,150). The third handle
	        // lands on this fixed side of the chord whichever side it came from.
	        center.x = (float)(Math.cos(-Math.PI / 2) * A * Math.cos(angle) - Math.sin(-Math.PI / 2) * b * Math.sin(angle) + xc);
	        center.y = (float)(Math.cos(-Math.PI / 2) * A * Math.sin(angle) + Math.sin(-Math.PI / 2) * b * Math.cos(angle) + yc);

	        // Generate points on the outline of the ellipse
	        Path outline = new Path();
	        float t = 0;
	        // Because the atan angle always points toward positive x, the loop's t = 0 point is p2
	        // when dx ≥ 0 and p1 otherwise. Starting the path there makes the first lineTo
	        // continue from the curve itself.
	        if (dx >= 0)
	        	outline.moveTo(x2, y2);
	        else
	        	outline.moveTo(x1, y1);
	        
	        // Steps of 0.01π give about 200 straight segments approximating the outline.
	        while (t < 2 * Math.PI) {
	            float x = (float)(Math.cos(t) * A * Math.cos(angle) - Math.sin(t) * b * Math.sin(angle) + xc);
	            float y = (float)(Math.cos(t) * A * Math.sin(angle) + Math.sin(t) * b * Math.cos(angle) + yc);
	            outline.lineTo(x, y);
	            t += 0.01 * Math.PI;
	        }

	        EllipseFit result = new EllipseFit();
	        result.outline = outline;
	        result.center = center;

	        return result;
	}
	
	/**
	 * Area as π times the two semi-axes. One semi-axis is half the chord; the other is the third
	 * handle's distance from the chord midpoint. The product is multiplied by scale2 squared and
	 * divided by 100. Example: semi-axes 50 and 50 with scale2 0.1 give π·2500·0.01/100 ≈ 0.785.
	 * Returns 0 while any of the three handles is missing.
	 */
	public float getArea1Cm2()
	{
		if (areaPoint1 != null && areaPoint2 != null && areaPoint3 != null)
		{
			DecimalFormat df = new DecimalFormat("##0.00");
			float xc = (areaPoint1.x + areaPoint2.x)/2;
			float yc = (areaPoint1.y + areaPoint2.y)/2;
			float raduis = (float)Math.sqrt((areaPoint1.x - areaPoint2.x)*(areaPoint1.x - areaPoint2.x) + (areaPoint1.y - areaPoint2.y)*(areaPoint1.y - areaPoint2.y))/2;
			float raduis2 = (float)Math.sqrt((areaPoint3.x - xc)*(areaPoint3.x - xc) + (areaPoint3.y - yc)*(areaPoint3.y - yc));
			
			return (float)(raduis2 * Math.PI * raduis * scale2 * scale2 / 100.0);
		}
		
		return 0;
	}
	
	/**
	 * Same computation as getArea1Cm2, applied to the circPoint handles.
	 */
	public float getArea2Cm2()
	{
		if (circPoint1 != null && circPoint2 != null && circPoint3 != null)
		{
			DecimalFormat df = new DecimalFormat("##0.00");
			float xc = (circPoint1.x + circPoint2.x)/2;
			float yc = (circPoint1.y + circPoint2.y)/2;
			float raduis = (float)Math.sqrt((circPoint1.x - circPoint2.x)*(circPoint1.x - circPoint2.x) + (circPoint1.y - circPoint2.y)*(circPoint1.y - circPoint2.y))/2;
			float raduis2 = (float)Math.sqrt((circPoint3.x - xc)*(circPoint3.x - xc) + (circPoint3.y - yc)*(circPoint3.y - yc));
			
			return (float)(raduis2 * Math.PI * raduis * scale2 * scale2 / 100.0);
		}
		
		return 0;
	}
	
	/**
	 * Approximates the perimeter as a circle on the shorter semi-axis plus four times the
	 * difference of the semi-axes, then multiplies by scale2. Equal semi-axes give exactly 2πr.
	 * Semi-axes 50 and 30 give 30·2π + 20·4 ≈ 268.5 before scaling.
	 */
	public float getCircumferenceCm()
	{
		if (areaPoint1 != null && areaPoint2 != null && areaPoint3 != null)
		{
			DecimalFormat df = new DecimalFormat("##0.00");
			float xc = (areaPoint1.x + areaPoint2.x)/2;
			float yc = (areaPoint1.y + areaPoint2.y)/2;
			float raduis = (float)Math.sqrt((areaPoint1.x - areaPoint2.x)*(areaPoint1.x - areaPoint2.x) + (areaPoint1.y - areaPoint2.y)*(areaPoint1.y - areaPoint2.y))/2;
			float raduis2 = (float)Math.sqrt((areaPoint3.x - xc)*(areaPoint3.x - xc) + (areaPoint3.y - yc)*(areaPoint3.y - yc));
			
			return (float)(((raduis2 < raduis ? raduis2 : raduis) * 2 * Math.PI + Math.abs(raduis - raduis2) * 4) * scale2);
		}
		
		return 0;
	}

	@Override
	public void addPoint(PointF pt)
	{
		// Each call fills the first empty handle in declaration order; once all six exist, further
		// points are ignored.
		if (areaPoint1 == null)    
		{
			areaPoint1 = new Handle(pt.x, pt.y, markStyle);
			selectedHandle = null;
		}
		else  if (areaPoint2 == null)    
		{
			areaPoint2 = new Handle(pt.x, pt.y, markStyle);
			selectedHandle = null;
		}
		else  if (areaPoint3 == null)    
		{
			areaPoint3 = new Handle(pt.x, pt.y, markStyle);
			selectedHandle = null;
		}
		else  if (circPoint1 == null)    
		{
			circPoint1 = new Handle(pt.x, pt.y, markStyle);
			selectedHandle = null;
		}
		else  if (circPoint2 == null)    
		{
			circPoint2 = new Handle(pt.x, pt.y, markStyle);
			selectedHandle = null;
		}
		else  if (circPoint3 == null)    
		{
			circPoint3 = new Handle(pt.x, pt.y, markStyle);
			selectedHandle = null;
		}
	}

	public  void drawResults(Canvas canvas)
	{
		// A translucent green box over the label area shows that the whole item is selected.
		if (selected)
		{
			Paint paint = new Paint();
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(0x7000ff00);
			canvas.drawRect(hitArea.x, hitArea.y, hitArea.x + hitArea.width, hitArea.y + hitArea.height, paint);
		}

		// The style icon is scaled to half of markSize in each direction and drawn at the label
		// area's top-left. The text then starts markSize/2 to the right of that corner.
		Bitmap bmp = USMarkView.getBitmap(markStyle, false);

		float w = bmp.getWidth();
		float h = bmp.getHeight();

		Matrix m = new  Matrix ();
		m.setScale(markSize/w/2,  markSize/h/2);
		bmp =  Bitmap.createBitmap(bmp, 0, 0, (int)w, (int)h, m, true);
		canvas.drawBitmap(bmp, hitArea.x, hitArea.y, null);
		
		Paint paint = new Paint();
		paint.setColor(Color.WHITE);
		paint.setStrokeWidth(2f);
		paint.setTextSize(baseTextSize);

		float t = getArea1Cm2();
		float a = getArea2Cm2();

		// Rounds to two decimals for display: 7.8539 becomes 785 hundredths, shown as 7.85.
		String str1 = "" + Math.round(t * 100) / 100.0f;
		String str2 = "" + Math.round(a * 100) / 100.0f;
		// Relative difference of the two areas, taken over the larger one: areas 10 and 8 give
		// 0.2, shown rounded to one decimal.
		float ratio = (t > a) ? (t - a) / t : (a - t) / a;
		
		// String resources are resolved by name at run time through getIdentifier rather than by
		// compiled ids.
		int strResId = GraphicItem.appContext.getResources().getIdentifier("human_area1",    "string", GraphicItem.appContext.getPackageName());
		int strResId1 = GraphicItem.appContext.getResources().getIdentifier("human_area_ratio",    "string", GraphicItem.appContext.getPackageName());
		GraphicItem.appContext.getResources().getIdentifier("human_circumference",    "string", GraphicItem.appContext.getPackageName());
		
		// Both area lines share one label resource, told apart by the suffixes "1" and "2".
		String str = GraphicItem.appContext.getResources().getString(strResId) + "1: " + str1 + "cm\u00B2";

		canvas.drawText(str, hitArea.x + markSize / 2.0f , hitArea.y + lineOffset, paint);
		
		str = GraphicItem.appContext.getResources().getString(strResId) + "2: " + str2 + "cm\u00B2";

		canvas.drawText(str, hitArea.x + markSize / 2.0f , hitArea.y + lineOffset*2, paint);
		
		str = GraphicItem.appContext.getResources().getString(strResId1) + ": " + Math.round(ratio*10) / 10.0f;

		canvas.drawText(str, hitArea.x + markSize / 2.0f , hitArea.y + lineOffset*3, paint);
	}

	@Override
	public Handle getSelectedHandle()
	{
		return selectedHandle;
	}

}
