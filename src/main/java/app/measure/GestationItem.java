/*
 * Draws a line measure whose label shows the length and two values derived from it: an age in days
 * (ggaText) and a date (eddText). drawLabel calls computeDates on every draw, so both texts follow
 * the handles as they move. The mode field picks which linear formula turns the length into gga.
 * Out-of-range results show "--" instead.
 */
package app.measure;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.mimero.measurekit.USMarkView;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A GestationItem is a type of a 1-dimensional LineMeasure.
 * 
 */
public class GestationItem extends LineMeasure {
	
	public static final int MODE_HC = 0;
	public static final int MODE_BPD = 1;
	public static final int MODE_FL = 2;
	
	public GestationItem() {
		super();

	}

	@Override
	public boolean isMultiPoint() {
		return false;
	}


	@Override
	public void drawLabel(Canvas canvas) {
		// A selected item gets a translucent fill over its whole hit area, painted first so the
		// icon and text stay on top.
		if(selected) {
			Paint paint = new Paint();
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(0x7000ff00);
			canvas.drawRect(hitArea.x, hitArea.y, hitArea.x + hitArea.width, hitArea.y + hitArea.height, paint);
		}
		
		// show size etc. of line measurement
		int markStyle = this.getMarkStyle();

		// The mark-style icon is scaled to half of markSize at the hit area's corner, and the text
		// starts half a markSize to its right.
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
		float length = getLength();
		// This fills ggaText and eddText, which stay null until the first call, so it must run
		// before the two drawText calls below.
		computeDates(length);
		int strId = appContext.getResources().getIdentifier("human_hd", "string", appContext.getPackageName());
		String hdStr = appContext.getResources().getString(strId);
		// Rounds to one decimal: 23.46 becomes 234.6, then 235, then 23.5.
		String humanHD = hdStr + ": " + Math.round(length * 10)/10.0f + "mm";
		canvas.drawText(humanHD, hitArea.x + GraphicItem.markSize / 2.0f, hitArea.y + lineOffset, newpaint);
		canvas.drawText(ggaText, hitArea.x + GraphicItem.markSize / 2.0f, hitArea.y + 2.0f * lineOffset, newpaint);
		canvas.drawText(eddText, hitArea.x + GraphicItem.markSize / 2.0f, hitArea.y + 3.0f * lineOffset, newpaint);
	}

	public int getMode() {
		return mode;
	}

	/**
	 * Synchronize the EDD display.
	 * @param len length in mm
	 */
	public void computeDates(float len) {
		float gga = -1;
				
		// A mode outside the three cases keeps gga at -1, so both texts become "--".
		switch(mode) {
		case MODE_HC:
			// With len 20, gga = 3 + 20 * 2.5 = 53, which is inside (0, 58] and is kept.
			gga = 3.0f + len * 25/10.0f;
			if(gga <= 0 || gga > 58) {
				gga = -1;
			}
			break;
			
		case MODE_BPD:
			// With len 20, gga = 20 + 30 = 50, inside [40, 64].
			gga = 20.0f + len * 15/10.0f;
			if(gga < 40 || gga > 64) {
				gga = -1;
			}
			break;
			
		case MODE_FL:
			// There is no upper bound here: len 5 gives 37.7 + 22.615 = 60.315, which is kept.
			gga = 37.7f + len * 45.23f/10.0f;
			if(gga < 50) {
				gga = -1;
			}
			break;
		}
		
		if(gga > 0) {
			long nowms = (new Date()).getTime();	// current time in ms
			// Adds (280 - gga) days as milliseconds; gga 53 puts the date 227 days after now.
			long eddms = (long) (nowms + 24.0f * (280 - gga) * 60.0f * 60.0f * 1000.0f);
			Date newdate = new Date();
			newdate.setTime(eddms);
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
			String dateformatString = format.format(newdate);
			StringBuilder sb = new StringBuilder();
			int edd = appContext.getResources().getIdentifier("human_edd", "string", appContext.getPackageName());
			int ga = appContext.getResources().getIdentifier("human_ga", "string", appContext.getPackageName());
			sb.append(appContext.getResources().getString(edd)).append(": ").append(dateformatString);
			eddText = sb.toString();
			// Adding .5 before truncating rounds half up: 53.4 gives 53 and 53.5 gives 54.
			ggaText = appContext.getResources().getString(ga) + ": " + ((int) (gga + .5f)) + "d";

		} else {
			eddText = "--";
			ggaText = "--";
		}

	}
	
	public void setMode(int mode) {
		this.mode = mode;
	}

	/**
	 * Three rows: length, age and date, each lineOffset apart.
	 */
	@Override
	public int getLineCount() { return 3; }

	public int mode = MODE_HC;

	public String eddText;
	
	public String ggaText;
}
