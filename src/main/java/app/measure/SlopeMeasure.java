package app.measure;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.mimero.measurekit.USMarkView;

/**
 * A line between two points of the M-mode trace. Its slope is the depth the line spans over the
 * time it spans, in mm/s: px * scale2 is mm as in DepthMeasure, px / offsetRatio is seconds as in
 * DistanceCalipers.
 */
public class SlopeMeasure extends LineMeasure {

	@Override
	public void draw(Canvas canvas) {
		// Missing points are placed on the trace, the bottom 30% of the view, 1/4 of the width apart.
		if(startHandle == null) {
			startHandle = new Handle(USMarkView.viewWidth/2.0f - USMarkView.viewWidth/8.0f, USMarkView.viewHeight * 0.8f, markStyle);
		}
		if(endHandle == null) {
			endHandle = new Handle(USMarkView.viewWidth/2.0f + USMarkView.viewWidth/8.0f, USMarkView.viewHeight * 0.9f, markStyle);
		}
		super.draw(canvas);
	}

	/**
	 * mm/s; 0 until both points exist or while they lie at the same time.
	 */
	public float getSlope() {
		if(startHandle == null || endHandle == null) {
			return 0;
		}
		float seconds = Math.abs(endHandle.x - startHandle.x) / offsetRatio;
		if(seconds == 0) {
			return 0;
		}
		return Math.abs(endHandle.y - startHandle.y) * scale2 / seconds;
	}

	@Override
	public void drawLabel(Canvas canvas) {
		if(selected) {
			Paint paint = new Paint();
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(0x7000ff00);
			canvas.drawRect(hitArea.x, hitArea.y, hitArea.x + hitArea.width, hitArea.y + hitArea.height, paint);
		}

		Bitmap b = USMarkView.getBitmap(markStyle, false);
		Matrix matrix = new Matrix();
		matrix.setScale(GraphicItem.markSize / b.getWidth()/2, GraphicItem.markSize / b.getHeight()/2);
		Bitmap resizedBitmap = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
		canvas.drawBitmap(resizedBitmap, hitArea.x, hitArea.y, null);

		Paint newpaint = new Paint();
		newpaint.setColor(Color.WHITE);
		newpaint.setStrokeWidth(2);
		newpaint.setTextSize(baseTextSize);
		int strId = appContext.getResources().getIdentifier("human_slope", "string", appContext.getPackageName());
		String text = appContext.getResources().getString(strId) + ": " + Math.round(getSlope() * 10)/10.0f + "mm/s";
		canvas.drawText(text, hitArea.x + GraphicItem.markSize/2.0f, hitArea.y + lineOffset, newpaint);
	}
}
