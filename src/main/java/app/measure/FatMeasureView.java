/*
 * Measures two vertical gaps between three full-width horizontal lines. The gaps are back fat (top
 * to middle) and loin (middle to bottom), and a lean percentage is estimated from both. draw
 * creates any missing line at a default height and draws a vertical guide and the lines, then
 * calls drawLabels for the values. hitTest picks a line by vertical distance. shiftHandle keeps
 * the top line fixed and stops the others from moving above it.
 */
package app.measure;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import com.mimero.measurekit.USMarkView;

public class FatMeasureView extends MeasureItem   {
	
	/**
	 * Only the y coordinate of each handle is used for drawing and measuring; every line spans the
	 * full view width.
	 */
	public Handle lineTop = null;
	public Handle lineMiddle = null;
	public Handle lineBottom = null;
	
	private void drawLabels(Canvas canvas)
	{
		Paint paint = new Paint();
		
		paint.setColor(Color.WHITE);
		paint.setStrokeWidth(2f);
		paint.setTextSize(baseTextSize);
		paint.setPathEffect(new DashPathEffect(new float[] { 30,15,30,15}, 2));
		paint.setColor(Color.YELLOW);
		
		int strResId = 0;
		strResId = GraphicItem.appContext.getResources().getIdentifier("human_back_fat",    "string", GraphicItem.appContext.getPackageName());
		int strResId1 = GraphicItem.appContext.getResources().getIdentifier("human_loin",    "string", GraphicItem.appContext.getPackageName());
		int strResId2 = GraphicItem.appContext.getResources().getIdentifier("human_lean",    "string", GraphicItem.appContext.getPackageName());

		// Until all three lines exist, the labels show "--" placeholders instead of values.
		if (lineTop == null || lineMiddle == null || lineBottom == null)
		{
			String str = GraphicItem.appContext.getResources().getString(strResId) + ": --mm";

			canvas.drawText(str, hitArea.x + markSize / 2.0f , hitArea.y + lineOffset, paint);
			
			str = GraphicItem.appContext.getResources().getString(strResId1) + ": --mm";

			canvas.drawText(str, hitArea.x + markSize / 2.0f , hitArea.y + lineOffset*2, paint);
			
			str = GraphicItem.appContext.getResources().getString(strResId2) + ": --%";

			canvas.drawText(str, hitArea.x + markSize / 2.0f , hitArea.y + lineOffset*3, paint);
		}
		else
		{
			String str = GraphicItem.appContext.getResources().getString(strResId) + ": " + getBackFatMm() + "mm";

			canvas.drawText(str, hitArea.x + markSize / 2.0f , hitArea.y + lineOffset, paint);
			
			str = GraphicItem.appContext.getResources().getString(strResId1) + ": " + getLoinMm() + "mm";

			canvas.drawText(str, hitArea.x + markSize / 2.0f , hitArea.y + lineOffset*2, paint);
			
			// Lean percentage estimated from back fat and loin depth
			float y = 63.324f - getBackFatMm()*1.039f + getLoinMm()*0.157f;
			// Example: back fat 15 mm and loin 50 mm give 63.324 − 15.585 + 7.85 = 55.589. Adding
			// 0.5 before truncating to tenths rounds this to 55.6%.
			str = GraphicItem.appContext.getResources().getString(strResId2) + ": " + ((int)( y * 10 + 0.5f) / 10.0f) + "%";

			canvas.drawText(str, hitArea.x + markSize / 2.0f , hitArea.y + lineOffset*3, paint);
		}
	}
	
	@Override
	public boolean isCircular() { return true; }
	
	@Override
	public void onBitmapChanged(Bitmap usImage, Bitmap sp)
	{
		super.onBitmapChanged(usImage, sp);
	}

	@Override
	public void shiftHandle(float x, float y) 
	{
		// The top line cannot be dragged, no line may move above it, and the bottom line may not
		// move above the middle one. lineTop is read here, so the lines must already exist, as
		// draw ensures.
		if (selectedHandle == lineTop) return;
		if (y < lineTop.y) return;
		if (selectedHandle == lineBottom && y < lineMiddle.y) return;

		super.shiftHandle(x, y);
	}
	
	@Override
	public void update() 
	{
		selected = false;
		selectedHandle = null;
	}
	
	@Override
	public void draw(Canvas canvas) {
		
		super.draw(canvas);
		
		// Default heights: with viewHeight 900 and slot 0, the lines start at y 100, 190 and 280.
		if (lineTop == null)    lineTop = new Handle(USMarkView.viewWidth / 2.0f, USMarkView.viewHeight * (slot + 1) / 9.0f, markStyle);
		if (lineMiddle == null) lineMiddle = new Handle(USMarkView.viewWidth / 2.0f, USMarkView.viewHeight * (slot + 1) / 9.0f +  USMarkView.viewHeight / 10.0f, markStyle);
		if (lineBottom == null) lineBottom = new Handle(USMarkView.viewWidth / 2.0f, USMarkView.viewHeight * (slot + 1) / 9.0f +  USMarkView.viewHeight / 5.0f, markStyle);

		if (selected)
		{
			Paint paint = new Paint();
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(0x7000ff00);
			
			canvas.drawRect(hitArea.x, hitArea.y, hitArea.x + hitArea.width, hitArea.y + hitArea.height, paint);
		}
		
		Paint paint = new Paint();
		paint.setStrokeWidth(mmUnit*0.3f);
		paint.setColor(Color.WHITE); 
		paint.setStyle(Paint.Style.STROKE);
		paint.setPathEffect(new DashPathEffect(new float[] { 30,15,30,15}, 2));
		
		if (lineTop != null)
		{
			// The vertical center guide and the top line are drawn in blue with the thicker 0.5
			// mmUnit stroke.
			paint.setColor(Color.parseColor("#6699FF"));
			paint.setStrokeWidth(mmUnit*0.5f);
			canvas.drawLine(USMarkView.viewWidth / 2.0f, 0, USMarkView.viewWidth / 2.0f,  USMarkView.viewHeight, paint);
			
			Path path = new Path();
			path.moveTo(0, lineTop.y);
			path.lineTo(USMarkView.viewWidth,  lineTop.y);

			canvas.drawPath(path, paint);
		
			// The colour is reset to yellow before each lower line, because a selected line
			// switches the paint to green.
			paint.setColor(Color.YELLOW);
			if (lineMiddle != null)
			{
				if (selectedHandle == lineMiddle)
				{
					paint.setColor(Color.parseColor("#009966"));
					paint.setStrokeWidth(mmUnit*0.8f);
				}
				else
					paint.setStrokeWidth(mmUnit*0.6f);

				path = new Path();
				path.moveTo(0, lineMiddle.y);
				path.lineTo(USMarkView.viewWidth,  lineMiddle.y);

				canvas.drawPath(path, paint);
			}

			paint.setColor(Color.YELLOW);
			if (lineBottom != null)
			{
				if (selectedHandle == lineBottom)
				{
					paint.setColor(Color.parseColor("#009966"));
					paint.setStrokeWidth(mmUnit*0.8f);
				}
				else
					paint.setStrokeWidth(mmUnit*0.6f);

				path = new Path();
				path.moveTo(0, lineBottom.y);
				path.lineTo(USMarkView.viewWidth,  lineBottom.y);

				canvas.drawPath(path, paint);
			}
		}

		drawLabels(canvas);

	}

	@Override
	public GraphicItem hitTest(PointF pt) 
	{
		if (lineBottom != null)
		{
			// Only the vertical distance to each line counts. The bottom line is tried first, so
			// when lines are within minSpacing of each other the lower one wins.
			if (Math.abs(pt.y - lineBottom.y) < minSpacing)
				selectedHandle = lineBottom;

			if (selectedHandle != null) return this;
		}
		if (lineMiddle != null)
		{
			if (Math.abs(pt.y - lineMiddle.y) < minSpacing)
				selectedHandle = lineMiddle;

			if (selectedHandle != null) return this;
		}
		if (lineTop != null)
		{
			if (Math.abs(pt.y - lineTop.y) < minSpacing)
				selectedHandle = lineTop;

			if (selectedHandle != null) return this;
		}

		// If no line is near, a hit on the label area selects the whole item.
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
		return (lineTop != null && lineMiddle != null && lineBottom != null);
	}
	
	public float getBackFatMm()
	{
		if (lineTop != null && lineMiddle != null)
			return ((int)(Math.abs(lineMiddle.y - lineTop.y)*scale2*scale*10+0.5f) / 10.0f);
		
		return 0f;
	}
	
	public float getLoinMm()
	{
		if (lineMiddle != null && lineBottom != null)
			return ((int)(Math.abs(lineBottom.y - lineMiddle.y)*scale2*scale*10+0.5f) / 10.0f);
		
		return 0f;
	}

	@Override
	public void addPoint(PointF pt)
	{
		// Points fill top, middle and bottom in order. The x coordinate is stored but plays no
		// part in the measurements.
		if (lineTop == null)    
		{
			lineTop = new Handle(pt.x, pt.y, markStyle);
			selectedHandle = null;
		}
		else if (lineMiddle == null) 
		{
			lineMiddle = new Handle(pt.x, pt.y, markStyle);
			selectedHandle = null;
		}
		else if (lineBottom == null) 
		{
			lineBottom = new Handle(pt.x, pt.y, markStyle);
			selectedHandle = null;
		}
	}

	@Override
	public Handle getSelectedHandle()
	{
		return selectedHandle;
	}

}
