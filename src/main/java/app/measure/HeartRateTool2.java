/*
 * Measures heart rate between two vertical cursors in the lower band of the view. On the first
 * draw, cursors are placed symmetrically about the centre, and a dashed line marks the point
 * halfway between them. Peak times pushed in through addValue are matched to the cursors by
 * converting each cursor's x into a percentage slot, and the label treats the span between those
 * two times as two beats. hitTest lets either cursor be picked for dragging by its x distance
 * alone.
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

import java.util.ArrayList;
import java.util.Date;

public class HeartRateTool2 extends MeasureItem {

	public Handle startCursor = null;
	public Handle endCursor = null;
	/**
	 * Times are kept in arrival order; getPeakTime aligns them to the end of a 101-slot frame.
	 */
	public ArrayList<Date> peakTimes = new ArrayList<Date>();
	@Override
	public boolean isInteractive(){
		return true;
	}
	@Override
	public void onBitmapChanged(Bitmap b, Bitmap oldBitmap){
		super.onBitmapChanged(b, oldBitmap);
	}
	@Override
	public void update(){
		selectedHandle = null;
		selected = false;
	}
	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		// Missing cursors are placed one eighth of the width either side of the centre, x 375 and
		// 625 for width 1000. After the first draw both always exist, so addPoint no longer
		// changes them.
		if (startCursor == null) {
			startCursor = new Handle(USMarkView.viewWidth/2f - USMarkView.viewWidth/8f, 0, markStyle);
		}
		if (endCursor == null) {
			endCursor = new Handle(USMarkView.viewWidth/2f + USMarkView.viewWidth/8f, 0, markStyle);
		}

		if (selected) {
			Paint fill = new Paint();
			fill.setStyle(Paint.Style.FILL);
			fill.setColor(0x7000ff00);
			canvas.drawRect(hitArea.x, hitArea.y, hitArea.x + hitArea.width, hitArea.y + hitArea.height, fill);
		}

		if(startCursor != null){

			Paint p = new Paint();
			p.setStrokeWidth(2);
			p.setColor(Color.parseColor("#009966"));
			p.setStyle(Paint.Style.STROKE);
			p.setPathEffect(new DashPathEffect(new float[] { 10, 10,10,10 }, 2));

			Path linePath = new Path();
			linePath.moveTo(startCursor.x, USMarkView.viewHeight*0.7f);
			linePath.lineTo(startCursor.x,USMarkView.viewHeight);
			canvas.drawPath(linePath, p);

			if(endCursor != null){

				Path linePath2 = new Path();
				linePath2.moveTo(endCursor.x, USMarkView.viewHeight*0.7f);
				linePath2.lineTo(endCursor.x,USMarkView.viewHeight);
				canvas.drawPath(linePath2, p);
				p.setColor(Color.parseColor("#CCCC66"));
				// With one interval the loop draws a single extra line halfway between the
				// cursors.
				int intervalCount = 1;
				float hInterval = (endCursor.x - startCursor.x)/2f;
				for(int i = 0;i <intervalCount;i++){
					Path dashPath = new Path();
					dashPath.moveTo(startCursor.x + hInterval*(i+1), USMarkView.viewHeight*0.7f);
					dashPath.lineTo(startCursor.x + hInterval*(i+1), USMarkView.viewHeight);
					canvas.drawPath(dashPath, p);
				}
			}
		}
		drawHeartRateLabel(canvas);
	}
	@Override
	public GraphicItem hitTest(PointF p){

		// Only x distance is tested, at any height. The end cursor is tried first, and a handle
		// kept from an earlier call still makes this item be returned.
		if(endCursor != null){
			if(Math.abs(p.x - endCursor.x) < minSpacing){
				selectedHandle = endCursor;
			}
			if(selectedHandle != null){
				return this;
			}
		}
		if(startCursor != null){
			if(Math.abs(p.x - startCursor.x) < minSpacing){
				selectedHandle = startCursor;
			}
			if(selectedHandle != null){
				return this;
			}
		}
		if(super.hitTest2(p)){
			selected = true;
			return this;
		}
		selected = false;
		selectedHandle = null;
		return null;
	}
	
	@Override
	public Handle getSelectedHandle(){
		return selectedHandle;
	}
	@Override
	public boolean isComplete(){
		return startCursor != null && endCursor != null;
	}
	public float computeHeartRate(){
		if(startCursor != null && endCursor != null){
			// Returns 2 divided by the span over offsetRatio, times 60; a span of 1.5 times
			// offsetRatio gives 80.
			return 2.0f/(Math.abs(startCursor.x - endCursor.x)/offsetRatio)*60.0f;
		}
		return 0;
	}
	public final Date getPeakTime(int relativePeakIndex) {
		// peakTimes fills the end of a 101-slot frame: with n times, slot k reads peakTimes[k -
		// (101 - n)]. Example: 40 times, slot 70 reads index 9; slots below 61 return null.
		int peakTimeCountDifferenceWithFrame = 101 - peakTimes.size();
		if (relativePeakIndex >= peakTimeCountDifferenceWithFrame)
			return peakTimes.get(relativePeakIndex - peakTimeCountDifferenceWithFrame);
		else
			return null;
	}
	@Override
	public void addPoint(PointF pt){
		if(startCursor == null){
			startCursor = new Handle(pt.x, pt.y, markStyle);
			selectedHandle = null;
		} else if(endCursor == null){
			endCursor = new Handle(pt.x, pt.y, markStyle);
			selectedHandle = null;
		}
	}

	public void addValue(Date peakTime) {
		peakTimes.add(peakTime);
	}

	private void drawHeartRateLabel(Canvas c) {
		String heartRateLabel;
		int labelRes = appContext.getResources().getIdentifier("human_pw_heart2", "string", appContext.getPackageName());
		if (startCursor != null && endCursor != null) {
			// A baseline of zero or less is overwritten in the field with the view width before
			// the divisions below.
			if (baseline <= 0)
				baseline = USMarkView.viewWidth;
			// Each cursor x becomes a rounded percentage of baseline, used as the slot for
			// getPeakTime: with baseline 1000, x 305 gives 31. The swap keeps the start slot
			// first.
			int startBaselineRatio = (int) ((startCursor.x/baseline)*100.0f + 0.5f);
			int endBaselineRatio = (int) ((endCursor.x/baseline)*100.0f + 0.5f);
			if (endBaselineRatio < startBaselineRatio) {
				int t = startBaselineRatio;
				startBaselineRatio = endBaselineRatio;
				endBaselineRatio = t;
			}
			Date startPeakTime = getPeakTime(startBaselineRatio);
			Date endPeakTime = getPeakTime(endBaselineRatio);
			// Both slots must hold different times, or the label shows dashes. The span counts as
			// two beats: 1.5 s is 0.025 min, giving 80 bpm after rounding half up.
			if (startPeakTime != null && endPeakTime != null && endPeakTime.getTime() != startPeakTime.getTime()) {
				float intervalSecond = (endPeakTime.getTime() - startPeakTime.getTime())/1000.0f;
				float intervalMinute = intervalSecond/60.0f;
				float heartRate = 2/intervalMinute;
				int rounded = (int) (heartRate + 0.5f);
				heartRateLabel = appContext.getResources().getString(labelRes) + "：" + rounded + "bpm";
			} else {
				heartRateLabel = appContext.getResources().getString(labelRes) + "：-- bpm";
			}
		} else {
			heartRateLabel = appContext.getResources().getString(labelRes) + "：-- bpm";
		}
		Paint p2 = new Paint();
		p2.setColor(Color.WHITE);
		p2.setStrokeWidth(2);
		p2.setTextSize(baseTextSize);
		c.drawText(heartRateLabel, hitArea.x + markSize/2f, hitArea.y + lineOffset, p2);
	}
}
