package app.measure;

import android.graphics.Canvas;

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

	/** The label's text: the slope in mm/s. */
	@Override
	public String getLabelText() {
		int strId = appContext.getResources().getIdentifier("human_slope", "string", appContext.getPackageName());
		return appContext.getResources().getString(strId) + ": " + Math.round(getSlope() * 10)/10.0f + "mm/s";
	}
}
