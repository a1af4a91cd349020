/*
 * Draws a straight measure between two draggable handles, with a dashed line, the handle marks and
 * a text label in its hit area. Handles come from the first two addPoint taps, or draw puts them
 * at default positions if none were placed. hitTest and update manage the shared selectedHandle
 * and selected state. getLength converts the pixel distance with scale2.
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

public class LineMeasure extends MeasureItem implements Serializable {

	public LineMeasure() {
	}
	@Override
	public void onBitmapChanged(Bitmap oldBmp, Bitmap newBmp) {
		super.onBitmapChanged(oldBmp, newBmp);
	}

	@Override
	public void update() {
		// Clears every selection, so no handle or label stays highlighted.
		selectedHandle = null;
		selected = false;
	}
	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		// The default line is centred and spans a quarter of the view width. Its row depends on
		// slot: slot 0 gives y = 3/8 of the view height and slot 1 gives 4/8.
		if(startHandle == null) {
			// center, 1/4 of length
			startHandle = new Handle(USMarkView.viewWidth/2.0f - USMarkView.viewWidth/8.0f, USMarkView.viewHeight * (this.slot + 3)/8.0f, markStyle);
		}
		if(endHandle == null) {
			endHandle = new Handle(USMarkView.viewWidth/2.0f + USMarkView.viewWidth/8.0f, USMarkView.viewHeight * (this.slot + 3)/8.0f, markStyle);
		}

		if(startHandle != null && endHandle != null) {
			Paint mpaint = new Paint();
			// Initialization of Paint		
			mpaint.setStrokeWidth(2);
			mpaint.setColor(Color.WHITE);           
			mpaint.setStyle(Paint.Style.STROKE);              
			// Dashes are 10 px on and 10 px off, starting 2 px into the pattern.
			DashPathEffect dash = new DashPathEffect(new float[] { 10, 10, 10, 10 }, 2);                  
			mpaint.setPathEffect(dash);
			Path path = new Path();
			path.moveTo(this.startHandle.x, this.startHandle.y);
			path.lineTo(this.endHandle.x, this.endHandle.y);
			canvas.drawPath(path, mpaint);
		}

		if(startHandle != null) {
			// Only the handle that equals selectedHandle is drawn with the active bitmap.
			startHandle.drawHandle(canvas, startHandle == selectedHandle);
		}
		if(endHandle != null) {
			endHandle.drawHandle(canvas, endHandle == selectedHandle);
		}

		// The label is drawn last, so it covers the line and the handles.
		drawLabel(canvas);
	}

	@Override
	public GraphicItem hitTest(PointF p) {
		// The empty branches only assign selectedHandle. The end handle is tested first, so it
		// wins when both handles lie within minSpacing of p. A handle hit returns this without
		// changing selected.
		if(endHandle != null && (selectedHandle = endHandle.findHandle(p)) != null) {
		} else if(startHandle != null && (selectedHandle = startHandle.findHandle(p)) != null) {
		} else if(this.hitTest2(p)) {
			selected = true;
			return this;
		} else {
			// A miss everywhere drops the handle and label selection.
			selectedHandle = null;
			selected = false;
			return null;
		}
		
		return this;
	}

	/**
	 * The measure is complete once both handles exist.
	 */
	@Override
	public boolean isComplete() { return startHandle != null && endHandle != null; }

	@Override
	public boolean isMultiPoint() {
		// Two taps are needed, one for each handle.
		return true;
	}

	public float getLength() {
		if(startHandle != null && endHandle != null) {
			float dx = startHandle.x - endHandle.x;
			float dy = startHandle.y - endHandle.y;
			// For example, dx 30 and dy 40 give 50 px; with scale2 0.2 that is 10 mm.
			return ((float) Math.sqrt(dx * dx + dy * dy)) * this.scale2;
		}
		
		// The length is 0 while either handle is missing.
		return 0;
	}
	
	public void drawLabel(Canvas canvas) {
		if(selected) {
			Paint paint = new Paint();
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(0x7000ff00);
			canvas.drawRect(hitArea.x, hitArea.y, hitArea.x + hitArea.width, hitArea.y + hitArea.height, paint);
		}
		
		// show size etc. of line measurement
		int markStyle = this.getMarkStyle();

		Bitmap b = USMarkView.getBitmap(markStyle, false);
		float oldWidth = b.getWidth();
		float oldHeight = b.getHeight();
		
		// create a matrix for the manipulation
		Matrix matrix = new Matrix();
		// resize the bit map
		matrix.setScale(GraphicItem.markSize / oldWidth/2, GraphicItem.markSize / oldHeight/2);
		// recreate the new Bitmap
		Bitmap resizedBitmap = Bitmap.createBitmap(b, 0, 0, (int) oldWidth, (int) oldHeight, matrix, true);

		canvas.drawBitmap(resizedBitmap, hitArea.x, hitArea.y, null);
		Paint newpaint = new Paint();  
		newpaint.setColor(Color.WHITE);
		newpaint.setStrokeWidth(2);
		newpaint.setTextSize(baseTextSize);
		String text = getLabelText();
		// The text baseline sits one lineOffset below the hit area's top.
		canvas.drawText(text, hitArea.x + GraphicItem.markSize/2.0f, hitArea.y + lineOffset, newpaint);
	}

	/** The label's text: the length in mm. */
	public String getLabelText() {
		// The string resource is resolved by name on each call.
		int strId = appContext.getResources().getIdentifier("human_length", "string", appContext.getPackageName());
		float length = getLength();
		return appContext.getResources().getString(strId) + ": " + Math.round(length * 10)/10.0f + "mm";
	}

	@Override
	public Handle getSelectedHandle() {
		return selectedHandle;
	}

	@Override
	public void addPoint(PointF p) {
		// The first tap sets the start handle and the second sets the end handle. Later taps are
		// ignored.
		if(startHandle == null) {
			startHandle = new Handle(p.x, p.y, markStyle);
			selectedHandle = null;
		} else if(endHandle == null) {
			endHandle = new Handle(p.x, p.y, markStyle);
			selectedHandle = null;
		}

	}

	/**
	 * Both handles are null until they are placed by addPoint or by draw's defaults.
	 */
	public Handle startHandle = null;
	public Handle endHandle = null;

}
