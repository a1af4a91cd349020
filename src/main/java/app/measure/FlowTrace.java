/*
 * Measures the region between two vertical cursors in the lower 30% band of the view, where an
 * integer waveform is plotted, and shows a mean velocity and a flow rate beside it. Cursors come
 * from taps through addPoint, from detectPeaks, or from secondWaveform indices on every draw while
 * both arrays are set. draw paints the dashed cursor lines and calls drawVelocityLabels.
 * drawVelocityLabels calls computeMeanVelocity, which builds a polygon between the waveform and a
 * flat baseline and passes it to polygonArea. hitTest picks a cursor for dragging through the
 * shared selectedHandle field.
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

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FlowTrace extends MeasureItem implements Serializable{

	/**
	 * Set on every draw; hitTest returns null until draw has run at least once, so cursors cannot
	 * be picked before the first frame.
	 */
	public Canvas lastCanvas;
	public Handle startCursor = null;
	public Handle endCursor = null;
	/**
	 * Sample values plotted across the band; computeMeanVelocity reads them by index and
	 * detectPeaks scans them for turning points.
	 */
	public int[] waveform = null;
	/**
	 * Only entries 0 and 2 are read, as sample indices for the start and end cursors, so at least
	 * three entries are needed.
	 */
	public int[] secondWaveform = null;
	/**
	 * Zero or less makes flowRateFor return 0.
	 */
	public float vesselDiameter = 0;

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
	public boolean isFilled() {
		return true;
	}
	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		lastCanvas = canvas;
		Paint p = new Paint();
		p.setStrokeWidth(1);
		p.setColor(Color.WHITE);
		p.setStyle(Paint.Style.STROKE);
		p.setPathEffect(new DashPathEffect(new float[] { 10, 10,10,10 }, 2));
		// While both arrays are set, every draw rebuilds both cursors from secondWaveform,
		// replacing positions from addPoint, detectPeaks or dragging. With viewWidth 1160 and 500
		// samples the ratio is 2, so index 100 lands at x 200; y is 0.85 of the height, the middle
		// of the band that starts at 0.7.
		if(waveform != null && secondWaveform != null){
			float fTopToWaveformHorizontalRatio = (USMarkView.viewWidth - 160)/(float)waveform.length;
			startCursor = new Handle(secondWaveform[0]*fTopToWaveformHorizontalRatio,USMarkView.viewHeight*0.7f+(USMarkView.viewHeight*0.3f)/2f, markStyle);
			endCursor = new Handle(secondWaveform[2]*fTopToWaveformHorizontalRatio,USMarkView.viewHeight*0.7f+(USMarkView.viewHeight*0.3f)/2f, markStyle);
		}
		if(startCursor != null){
			// A selected cursor also gets a horizontal guide at its handle height in the selection
			// colour, and that colour stays on p for the start cursor's vertical line.
			if(selectedHandle == startCursor){
				p.setColor(Color.parseColor("#009966"));
				Path linePath = new Path();
				linePath.moveTo(0, startCursor.y);
				linePath.lineTo(USMarkView.viewWidth - 140,startCursor.y);
				canvas.drawPath(linePath, p);
			}
			Path linePath = new Path();
			linePath.moveTo(startCursor.x, USMarkView.viewHeight*0.7f);
			linePath.lineTo(startCursor.x,USMarkView.viewHeight);
			canvas.drawPath(linePath, p);
			if(endCursor != null){
				if(selectedHandle == endCursor){
					p.setColor(Color.parseColor("#009966"));
					Path linePath2 = new Path();
					linePath2.moveTo(0, endCursor.y);
					linePath2.lineTo(USMarkView.viewWidth - 140,endCursor.y);
					canvas.drawPath(linePath2, p);
				}else{
					// Resetting is needed because p may still carry the colour set for a selected
					// start cursor.
					p.setColor(Color.WHITE);
				}
				Path linePath2 = new Path();
				linePath2.moveTo(endCursor.x, USMarkView.viewHeight*0.7f);
				linePath2.lineTo(endCursor.x,USMarkView.viewHeight);
				canvas.drawPath(linePath2, p);

				drawVelocityLabels(canvas);
			}
		}
	}
	@Override
	public GraphicItem hitTest(PointF p){
		if(lastCanvas == null)
			return null;
		// The end cursor is tested first, so when both lie within minSpacing of p the end one
		// wins. selectedHandle is not cleared beforehand, so a handle chosen by an earlier call
		// still makes this item be returned.
		if(endCursor != null){
			if(p.y > USMarkView.viewHeight*0.7f && Math.abs(p.x - endCursor.x) < minSpacing){
				selectedHandle = endCursor;
			}
			if(selectedHandle != null){
				return this;
			}
		}
		if(startCursor != null){
			if(p.y > USMarkView.viewHeight*0.7f && Math.abs(p.x - startCursor.x) < minSpacing){
				selectedHandle = startCursor;
			}
			if(selectedHandle != null){
				return this;
			}
		}
		// Away from the cursors, a hit on the label area selects the whole item; a miss clears
		// both selection fields.
		if(super.hitTest2(p)){
			selected = true;
			return this;
		}
		selectedHandle = null;
		selected = false;
		return null;
	}
	@Override
	public boolean isComplete(){
		return startCursor != null && endCursor != null;
	}
	// shoelace sum over consecutive points; the caller closes the polygon itself
	public float polygonArea(List<PointF> points) {
		if (points.size() < 3)
			return 0;

		int last = points.size() - 1;
		float sumXY = 0;
		float sumYX = 0;

		for (int i = 0; i < last; i++) {
			PointF current = points.get(i);
			PointF next = points.get(i + 1);
			sumXY += current.x * next.y;
			sumYX += current.y * next.x;
		}
		float area = (float)((sumXY - sumYX) / 2.0);
		// The absolute value makes the result the same whether the points run clockwise or
		// counter-clockwise.
		return (area < 0 ? -area : area);
	}
	public float flowRateFor(float velocity) {
		// Multiplies velocity by pi, the square of vesselDiameter/20, and 60; with a diameter of
		// 20 the squared term is 1, so a velocity of 10 gives about 1885.
		if (vesselDiameter > 0)
			return (float)(velocity * Math.PI * (vesselDiameter/20.0) * (vesselDiameter/20.0) * 60.0);
		return 0;
	}
	public float computeMeanVelocity(Canvas canvas){
		if(startCursor != null && endCursor != null && waveform != null){
			// Samples per pixel, the inverse of the draw mapping: with viewWidth 1160 and 500
			// samples it is 0.5, so cursors at x 200 and 400 cover samples 100 to 200. The
			// vertical ratio maps band pixels onto the 0..128 value range.
			float fWaveformSampleRatio = waveform.length/((float)(USMarkView.viewWidth - 160));
			float fWaveformVerticalRatio = 128.0f/(USMarkView.viewHeight*0.3f);
			int iStartSample = (int) (fWaveformSampleRatio*startCursor.x);
			int iStopSample = (int) (fWaveformSampleRatio*endCursor.x);
			// The swap lets the cursors lie in either order; the clamps then keep stop at most the
			// length and start at most the last index.
			if(iStartSample > iStopSample){
				int j = iStartSample;
				iStartSample = iStopSample;
				iStopSample = j;
			}
			if(iStopSample > waveform.length)
				iStopSample = waveform.length;
			if(iStartSample > waveform.length - 1)
				iStartSample = waveform.length - 1;

			// The polygon runs forward along the waveform, back along a flat baseline at
			// lineWidth*32 (128 lowered to 127), then repeats the first point, which closes it for
			// polygonArea.
			List<PointF> array = new ArrayList<>();
			for(int i = iStartSample;i < iStopSample;i++){

				float y_axis = waveform[i];
				array.add(new PointF(i,y_axis));
			}
			int iBottomValue = lineWidth*32;
			if(iBottomValue == 128)
				iBottomValue = 127;
			for(int i = iStopSample-1;i>=iStartSample;i--){
				array.add(new PointF(i,iBottomValue));
			}
			array.add(new PointF(iStartSample,waveform[iStartSample]));
			float fArea = polygonArea(array);
			// Dividing by both ratios turns the sample-by-value area into pixel area, and dividing
			// by the cursor span in pixels gives a mean height, scaled by ratio; offsetRatio is in
			// both numerator and divisor and cancels.
			return fArea/offsetRatio*ratio/fWaveformSampleRatio/fWaveformVerticalRatio/(Math.abs(endCursor.x - startCursor.x)/offsetRatio);
		}
		return 0;
	}
	@Override
	public Handle getSelectedHandle(){
		return selectedHandle;
	}
	@Override
	public void addPoint(PointF pt){
		if(startCursor == null){
			startCursor = new Handle(pt.x, pt.y, markStyle);
			selectedHandle = null;
		}else if(endCursor == null){
			endCursor = new Handle(pt.x, pt.y, markStyle);
			selectedHandle = null;
		}
	}
	private void drawVelocityLabels(Canvas c) {
		// The tint is drawn before the text so the labels sit on top of it.
		if (selected) {
			Paint fill = new Paint();
			fill.setStyle(Paint.Style.FILL);
			fill.setColor(0x7000ff00);
			c.drawRect(hitArea.x, hitArea.y, hitArea.x + hitArea.width, hitArea.y + hitArea.height, fill);
		}
		Paint p2 = new Paint();
		p2.setColor(Color.WHITE);
		p2.setStrokeWidth(2);
		p2.setTextSize(baseTextSize);
		if (startCursor != null && endCursor != null) {
			// The mean is scaled by 0.58 before it is shown and before the flow conversion.
			float meanVelocity = computeMeanVelocity(c)*0.58f;
			float computeFlowRate = this.flowRateFor(meanVelocity);
			int labelResId = appContext.getResources().getIdentifier("human_pw_tamean", "string", appContext.getPackageName());
			String velocityLegend = appContext.getResources().getString(labelResId);
			// Rounds to two decimals: 12.345 becomes 1234.5, rounds to 1235, then 12.35.
			float fMeanVelocity = Math.round(meanVelocity*100)/100f;
			String velocityLabel = velocityLegend + ": " + fMeanVelocity + "cm/s";
			c.drawText(velocityLabel, hitArea.x + markSize/2f, hitArea.y + lineOffset, p2);
			int flowResId = appContext.getResources().getIdentifier("human_pw_fl", "string", appContext.getPackageName());
			String flowLegend = appContext.getResources().getString(flowResId);
			float fFlowRate = Math.round(computeFlowRate*100)/100f;
			String flowLabel = flowLegend + ": " + fFlowRate + "ml/min";
			c.drawText(flowLabel, hitArea.x + markSize/2f, hitArea.y + lineOffset*2, p2);
		}
	}
	public void setVesselDiameter(float d) {
		vesselDiameter = d;
	}
	public void setCurve(int[] waveform) {
		this.waveform = waveform;
	}
	public void setSecondWaveform(int[] secondWaveform) {
		this.secondWaveform = secondWaveform;
	}
	public final void detectPeaks(int[] waveform, Canvas c) {
		// Runs only while neither cursor is placed, so it never moves cursors that already exist.
		if (waveform == null || startCursor != null || endCursor != null)
			return;
		// yDirection is the slope sign the scan waits for; when the slope matches, the sign flips
		// and i is a turning point. A fall after a rise marks a maximum, kept for positive peaks;
		// a rise after a fall marks a minimum, kept otherwise.
		int yDirection = waveform[0] > 0 ? -1 : 1;
		List<Integer> eccentricPoints = new ArrayList<Integer>();
		int maximum = waveform[0];
		int minimum = waveform[0];
		for (int i = 0; i < waveform.length; i++) {
			if (waveform[i] > maximum)
				maximum = waveform[i];
			if (waveform[i] < minimum)
				minimum = waveform[i];
		}
		boolean positivePeaks = maximum > lineWidth*32;

		for (int i = 0; i < waveform.length - 1; i++) {
			int deltaY = waveform[i + 1] - waveform[i];
			if (deltaY * yDirection > 0) {
				yDirection *= -1;
				if (yDirection == 1) {
					if (positivePeaks) eccentricPoints.add(i);
				} else {
					if (!positivePeaks) eccentricPoints.add(i);
				}
			}
		}

		List<Integer> realPeakPoints = new ArrayList<Integer>();
		// Points more than 10 from the extreme are dropped. A remaining point is kept only if it
		// is more than 100 samples after the previous near-extreme point, kept or not, so points
		// 50, 120 and 260 keep 50 and 260; the start of -100 rejects index 0.
		int previousPeakPoint = -100;
		for (int i = 0; i < eccentricPoints.size(); i++) {
			int peakPoint = eccentricPoints.get(i);
			int peakValue = waveform[peakPoint];
			if (positivePeaks) {
				if (maximum - peakValue >= 10)
					continue;
			} else {
				if (peakValue - minimum >= 10)
					continue;
			}
			if (peakPoint - previousPeakPoint > 100) {
				realPeakPoints.add(peakPoint);
			}
			previousPeakPoint = peakPoint;
		}

		// Needs at least three peaks; the cursors go on the peaks either side of the middle one,
		// so with five peaks they land on peaks 1 and 3.
		int midlePoint = realPeakPoints.size() / 2;
		if (realPeakPoints.size() > 2) {
			//界面横坐标和波形图长度之比
			float fTopToWaveformHorizontalRatio = (USMarkView.viewWidth - 160)/(float)waveform.length;
			startCursor = new Handle(realPeakPoints.get(midlePoint-1)*fTopToWaveformHorizontalRatio,USMarkView.viewHeight*0.7f+(USMarkView.viewHeight*0.3f)/2f, markStyle);
			endCursor = new Handle(realPeakPoints.get(midlePoint+1)*fTopToWaveformHorizontalRatio,USMarkView.viewHeight*0.7f+(USMarkView.viewHeight*0.3f)/2f, markStyle);
		}
	}
}
