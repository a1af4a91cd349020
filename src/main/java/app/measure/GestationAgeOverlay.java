/*
 * Turns the length measured by the inherited line measure into two derived labels, an age in days
 * and a date, and draws them under the length. drawLabel calls updateLabels on each draw, so
 * gaLabel and eddLabel follow the current length before they are printed. The mode field selects
 * the formula. Only MODE_NONE has one, so any other mode shows "--" for both labels.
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

public class GestationAgeOverlay extends LineMeasure {
    /**
     * Set by updateLabels to the date line or to "--". It is null until the first updateLabels
     * call.
     */
    public String eddLabel;
    public static final int MODE_NONE = 0x00;
    /**
     * Draws the icon, then three rows at lineOffset, twice it and three times it: the length with
     * one decimal and mm, then gaLabel, then eddLabel.
     */
    @Override
    public void drawLabel(Canvas canvas) {
        if (selected) {
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0x7000FF00);
            canvas.drawRect(hitArea.x, hitArea.y, hitArea.x + hitArea.width,
                    hitArea.y + hitArea.height, paint);

        }

        Bitmap markBitmap = USMarkView.getBitmap(markStyle, false);
        float viewWidth = markBitmap.getWidth();
        float viewHeight = markBitmap.getHeight();
        /* set the scale rate of the bitmap */
        Matrix matrix = new Matrix();
        matrix.setScale(GraphicItem.markSize / viewWidth/2,
                GraphicItem.markSize / viewHeight/2);
        /* create a new bitmap with the matrix and original bitmap */
        Bitmap scaledBitmap = Bitmap.createBitmap(markBitmap, 0, 0, (int) viewWidth, (int) viewHeight, matrix, true);
        canvas.drawBitmap(scaledBitmap, hitArea.x, hitArea.y, null);

        Paint paint0 = new Paint();
        paint0.setColor(Color.WHITE);
        paint0.setStrokeWidth(2);
        paint0.setTextSize(baseTextSize);

        /* update label */
        float sac = getLength();
        // Must run before the two rows below, which print gaLabel and eddLabel. Without it they
        // would be null on the first draw and would not follow a moved endpoint.
        updateLabels(sac);
        /* draw gestation index */
        int strId = GraphicItem.appContext.getResources().getIdentifier("human_td", "string",
                GraphicItem.appContext.getPackageName());
        String reportStr = GraphicItem.appContext.getResources().getString(strId);
        // Rounds to one decimal: 23.47 gives 234.7, which rounds to 235 and prints as 23.5.
        reportStr += ": " + Math.round(sac*10) / 10.0 + "mm";
        canvas.drawText(reportStr, hitArea.x + GraphicItem.markSize / 2,
                hitArea.y + lineOffset, paint0);
        /* draw gestation age */
        reportStr = gaLabel;
        canvas.drawText(reportStr, hitArea.x + GraphicItem.markSize / 2,
                hitArea.y + lineOffset*2, paint0);
        /* draw EDD */
        reportStr = eddLabel;
        canvas.drawText(reportStr, hitArea.x + GraphicItem.markSize / 2,
                hitArea.y + lineOffset * 3, paint0);

    }
    public String gaLabel;

    @Override
    public int getLineCount() {
        // Matches the three text rows drawLabel draws.
        return 3;
    }

    public void updateLabels(float sac) {
        /* estimated foetal age (days) = 39.7 + 3.721 x SAC, kept only between 50 and 285 days */
        float gestationAge = -1;
        // Only MODE_NONE computes an age; any other mode keeps -1, and both labels become "--".
        // The 50 to 285 day window admits lengths of about 2.77 to 65.92 mm. For example, 20 mm
        // gives 74.42 + 39.7 = 114.12 days.
        if (mode == MODE_NONE) {
            gestationAge = sac * 37.21F / 10.0F + 39.7F;
            if (gestationAge < 50 || gestationAge > 285) gestationAge = -1;
        }

        // Days left are 280 minus the age, converted to ms. For 114.12 days that is 165.88 days,
        // about 1.43e10 ms. Ages above 280 give a negative span, so the date falls before today.
        if (gestationAge > 0) {
            /* estimated delivery date */
            float leftTimeMs = 24.0f * (280 - gestationAge) * 60.0f * 60.0f * 1000.0f;
            // The date is the current time plus the 280 - age days left. Float milliseconds lose
            // some sub-second precision at this size, which does not move the printed day.
            long leftDayTimeMs = (long) (new Date().getTime() + leftTimeMs);
            Date leftTime = new Date();
            leftTime.setTime(leftDayTimeMs);
            // SimpleDateFormat built this way uses the device's default locale and time zone.
            String deliverTime = new SimpleDateFormat("yyyy-MM-dd").format(leftTime);
            int strId = GraphicItem.appContext.getResources().getIdentifier("human_edd", "string",
                    GraphicItem.appContext.getPackageName());
            String reportLabel = GraphicItem.appContext.getResources().getString(strId);
            eddLabel = reportLabel + ": " + deliverTime;
            /* estimated gestational age */
            int gestationDays = (int) (gestationAge + 0.5F);
            strId = GraphicItem.appContext.getResources().getIdentifier("human_ga", "string",
                    GraphicItem.appContext.getPackageName());
            reportLabel = GraphicItem.appContext.getResources().getString(strId);
            gaLabel = reportLabel + ": " + gestationDays + "d";
        } else {
            eddLabel = "--";
            gaLabel = "--";
        }

    }
    /**
     * A new mode takes effect at the next updateLabels call, which drawLabel makes on each draw.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }
    public int mode = MODE_NONE;
    @Override
    public boolean isMultiPoint() {
        return false;
    }

}
