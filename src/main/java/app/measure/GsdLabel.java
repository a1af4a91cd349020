/*
 * Shows a length, labelled with the human_gsd string, as three lines of text beside a scaled mark
 * bitmap. In auto mode updateLabels turns that length into a day count ga = gsd * 0.6 + 20 and a
 * date 280 - ga days from now; any other mode or an out-of-range value shows dashes. drawLabel
 * recomputes both labels on every draw, so gaText and eddText reflect only the latest drawn
 * length. GraphicItem.appContext must be set before drawing, since every string is looked up by
 * name through it.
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

public class GsdLabel extends LineMeasure {
    /**
     * Only MODE_AUTO (0) computes labels; any other value leaves ga at -1.
     */
    public int mode = 0;
    public String gaText, eddText;

    public int getMode() { return mode; }
    public void setMode(int mode) { this.mode = mode; }

    @Override
    public boolean isMultiPoint() {
        return false;
    }
    public static final int MODE_AUTO = 0;

    public GsdLabel() {
    }
    @Override
    public int getLineCount() { return 3; }

    public void updateLabels(float gsd) {
        float ga = -1;
        if (mode == MODE_AUTO)
        {
            // E.g. gsd 10 gives 26 days; gsd of about 33.3 or more gives 40 or more, which is
            // rejected as -1.
            ga = gsd * 6 / 10 + 20;
            if (ga >= 40)
                ga = -1;
        }

        if (ga > 0) {
            long eddTime = new Date().getTime();
            // The date is today plus the 280 - ga days left, e.g. 26 days adds 254 * 86,400,000 ms.
            // The product is a float, narrowed to long by the compound assignment.
            eddTime += (280 - ga) * 24 * 60 * 60 * 1000;   // milliseconds
            Date date = new Date();
            date.setTime(eddTime);

            // Formats in the default time zone of the device.
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
            String edd = fmt.format(date);

            int resId_edd = GraphicItem.appContext.getResources().getIdentifier("human_edd", "string", GraphicItem.appContext.getPackageName());
            int resId_ga = GraphicItem.appContext.getResources().getIdentifier("human_ga", "string", GraphicItem.appContext.getPackageName());
            eddText = GraphicItem.appContext.getResources().getString(resId_edd) + ": " + edd;
            // Rounds the day count half up, e.g. 26.4 shows 26d and 26.5 shows 27d.
            gaText = GraphicItem.appContext.getResources().getString(resId_ga) + ": " + String.valueOf((int) (ga + 0.5f)) + "d";
        }
        else
        {
            eddText = "--";
            gaText = "--";
        }
    }

    @Override
    public void drawLabel(Canvas canvas) {
        // The translucent box is drawn first, so the mark and the text stay on top of it.
        if (selected) {
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.argb(112, 0, 255, 0)); // ARGB

            canvas.drawRect(hitArea.x, hitArea.y, hitArea.x + hitArea.width, hitArea.y + hitArea.height, paint);
        }

        Bitmap markBmp = USMarkView.getBitmap(markStyle, false);
        float scaleWidth = (float) markBmp.getWidth();
        float scaleHeight = (float) markBmp.getHeight();

        Matrix m = new Matrix();    // scale the mark bitmap to half of markSize
        // E.g. a 64-pixel mark with markSize 80 is scaled by 0.625 to 40 pixels.
        m.setScale(markSize / scaleWidth / 2, markSize / scaleHeight / 2);

        // A new scaled bitmap is made on each draw.
        markBmp = Bitmap.createBitmap(markBmp, 0, 0, (int) scaleWidth, (int) scaleHeight, m, true);

        canvas.drawBitmap(markBmp, hitArea.x, hitArea.y, null);

        Paint paint = new Paint();
        paint.setColor(Color.WHITE); // ARGB
        paint.setStrokeWidth(2);
        paint.setTextSize(baseTextSize);

        float gsdInMM = getLength();
        updateLabels(gsdInMM);

        int resId_gsd = GraphicItem.appContext.getResources().getIdentifier("human_gsd", "string", GraphicItem.appContext.getPackageName());
        // Rounds to one decimal, e.g. 12.34 becomes 123 and then 12.3.
        String gsdStr = GraphicItem.appContext.getResources().getString(resId_gsd) + ": " + (float) (Math.round(gsdInMM * 10)) / 10 + "mm";
        // Text starts half a markSize right of hitArea.x, just past the half-size mark, with lines
        // lineOffset apart.
        canvas.drawText(gsdStr, hitArea.x + markSize / 2.0f, hitArea.y + lineOffset, paint);
        canvas.drawText(gaText, hitArea.x + markSize / 2.0f, hitArea.y + lineOffset * 2, paint);
        canvas.drawText(eddText, hitArea.x + markSize / 2.0f, hitArea.y + lineOffset * 3, paint);
    }

}
