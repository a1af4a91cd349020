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

/**
 * One point on the PW spectrum, the measure the PW viewer knows by isMarker: placed whole, its
 * handle is dragged in the spectrum strip. Its velocity is its height above the baseline times
 * ratio, with the baseline VelocityCursor and SpectrumVelocityTool use.
 */
public class MarkerTool extends MeasureItem {
	public Handle marker = null;

	@Override
	public boolean isMarker() { return true; }

	@Override
	public void update() {
		selectedHandle = null;
		selected = false;
	}

	/**
	 * cm/s; negative below the baseline, 0 until the point exists.
	 */
	public float getVelocity() {
		if(marker == null) {
			return 0;
		}
		return ratio * (USMarkView.viewHeight * (lineWidth * 0.075f + 0.7f) - marker.y);
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		if(marker == null) {
			marker = new Handle(USMarkView.viewWidth/2.0f, USMarkView.viewHeight * 0.75f, markStyle);
		}

		// a dashed line across the spectrum at the point's velocity
		Paint p = new Paint();
		p.setStrokeWidth(1);
		p.setColor(selectedHandle == marker ? Color.GREEN : Color.WHITE);
		p.setStyle(Paint.Style.STROKE);
		p.setPathEffect(new DashPathEffect(new float[]{10,10,10,10},2));
		Path path = new Path();
		path.moveTo(0, marker.y);
		path.lineTo(USMarkView.viewWidth - 140, marker.y);
		canvas.drawPath(path, p);
		marker.drawHandle(canvas, marker == selectedHandle);

		drawLabel(canvas);
	}

	private void drawLabel(Canvas canvas) {
		if(selected) {
			Paint paint = new Paint();
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(0x7000FF00);
			canvas.drawRect(hitArea.x, hitArea.y, hitArea.x + hitArea.width, hitArea.y + hitArea.height, paint);
		}

		Bitmap b = USMarkView.getBitmap(markStyle, false);
		Matrix matrix = new Matrix();
		matrix.setScale(markSize / b.getWidth()/2, markSize / b.getHeight()/2);
		canvas.drawBitmap(Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true), hitArea.x, hitArea.y, null);

		Paint paint = new Paint();
		paint.setColor(Color.WHITE);
		paint.setTextSize(baseTextSize);
		int strId = GraphicItem.appContext.getResources().getIdentifier("human_pw_velocity", "string", GraphicItem.appContext.getPackageName());
		String text = GraphicItem.appContext.getResources().getString(strId) + ": " + Math.round(getVelocity() * 100) / 100f + "cm/s";
		canvas.drawText(text, hitArea.x + GraphicItem.markSize / 2.0f, hitArea.y + lineOffset, paint);
	}

	@Override
	public GraphicItem hitTest(PointF p) {
		if(marker != null && (selectedHandle = marker.findHandle(p)) != null) {
			return this;
		}
		if(hitTest2(p)) {
			selected = true;
			return this;
		}
		selectedHandle = null;
		selected = false;
		return null;
	}

	@Override
	public boolean isComplete() { return marker != null; }

	@Override
	public void addPoint(PointF p) {
		if(marker == null) {
			marker = new Handle(p.x, p.y, markStyle);
			selectedHandle = null;
		}
	}

	@Override
	public Handle getSelectedHandle() { return selectedHandle; }
}
