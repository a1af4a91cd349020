/*
 * Turns three measured lengths into an estimated weight, maps that weight through weightTable to a
 * day count, and prints the weight, the day count as weeks plus days, and a projected date.
 * Nothing is drawn until all three lengths are positive. The setters store raw values, and draw
 * recomputes everything on each call, so the printed date moves with the current clock.
 */
package app.measure;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;

import java.text.SimpleDateFormat;
import java.util.Date;

public class FetalWeightMeasure extends MeasureItem{
	
	public float femurLength;
	public float biparietalDiameter;
	public float abdominalCircumference;
	
	@Override
	public void draw(Canvas c){
		// A zero or negative input in any of the three fields skips all drawing, including the
		// selection background.
		if (biparietalDiameter>0&&femurLength>0&&abdominalCircumference>0){
			
			float g=estimateWeight();
			// The interpolated result is treated as a count of days and is split into weeks and
			// days below.
			int ga=interpolate(weightTable,g);
			
			
			if (selected){
				// Draw background
				Paint textBackPaint=new Paint();
				textBackPaint.setStyle(Paint.Style.FILL);
				textBackPaint.setColor(0x7000FF00);
				c.drawRect(hitArea.x, hitArea.y, hitArea.x+hitArea.width, hitArea.y+hitArea.height, textBackPaint);
			}
			Paint textPaint=new Paint();
			textPaint.setColor(0xffffffff);
			textPaint.setStrokeWidth(2);
			textPaint.setTextSize(baseTextSize);
			
			int efwID=appContext.getResources().getIdentifier("human_efw", "string", appContext.getPackageName());
			int gaID=appContext.getResources().getIdentifier("human_ga", "string", appContext.getPackageName());
			int eddID=appContext.getResources().getIdentifier("human_edd", "string", appContext.getPackageName());
			
			
			String g_txt=appContext.getResources().getString(efwID)+": "+Math.round(g*10)/10f+"g";
			// Example: ga = 200 gives w = 28 and d = 4, shown as "28w+4d".
			int w=ga/7;
			int d=ga%7;
			String ga_txt=w+"w+"+d+"d";
			// Days left until the 280-day total: for ga = 200, 280 - 196 - 4 = 80 days are added
			// to the current time.
			int dd=280-7*w-d;
			long now=new Date().getTime();
			// The trailing long literal makes the final multiplication run in long arithmetic
			// before the result is added to the millisecond timestamp.
			now+=dd*24*3600*1000l;
			Date edd=new Date();
			edd.setTime(now);
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
			String edd_txt=formatter.format(edd);
			
			String ga_text=appContext.getResources().getString(gaID)+": "+ga_txt;
			String edd_text=appContext.getResources().getString(eddID)+": "+edd_txt;
			
			c.drawText( g_txt,hitArea.x+GraphicItem.markSize/2f, hitArea.y+lineOffset,textPaint);
			c.drawText( ga_text,hitArea.x+GraphicItem.markSize/2f, hitArea.y+2*lineOffset,textPaint);
			c.drawText( edd_text,hitArea.x+GraphicItem.markSize/2f, hitArea.y+3*lineOffset,textPaint);
		}
	}

	@Override
	public GraphicItem hitTest(PointF touchedPt){
		if (super.hitTest2(touchedPt)){
			selected=true;
			return this;
		}else{
			
			// Losing the hit also drops any handle that was being dragged.
			selectedHandle=null;
			selected=false;
			
			return null;
			
		}
		
	}


	@Override
	public boolean isComplete() {
		return true;
	}
	
	
	/**
	 * Rows are pairs used by interpolate, with the second column passed through to the weeks and
	 * days split in draw.
	 */
	public static final int[][] weightTable={
		{187,126},
		{247,133},
		{313,140},
		{387,147},
		{469,154},
		{560,161},
		{660,168},
		{771,175},
		{892,182},
		{1023,189},
		{1163,196},
		{1313,203},
		{1470,210},
		{1635,217},
		{1805,224},
		{1980,231},
		{2156,238},
		{2333,245},
		{2507,252},
		{2676,259},
		{2838,266},
		{2989,273},
		{3125,280},
		{3244,287}
	};
	
	// Estimated fetal weight in grams
	public float estimateWeight(){
		float bpd=biparietalDiameter/10;
		float fl=femurLength/10;
		float ac=abdominalCircumference/10;
		double g=Math.pow(bpd,3)+ Math.pow(fl,2)*0.30000000000000004*ac;
		g*=1.07;
		return (float) g;
	}
	
	public void setFemurLength(float femurLength) {
		this.femurLength = femurLength;
	}

	public void setBiparietalDiameter(float biparietalDiameter) {
		this.biparietalDiameter = biparietalDiameter;
	}

	public void setAbdominalCircumference(float abdominalCircumference) {
		this.abdominalCircumference = abdominalCircumference;
	}
}
