/*
 * Draws a single-line measurement's label as three text rows: the measured length in millimetres,
 * an estimated gestational age in days and a due date. drawLabel calls updateEstimates with
 * getLength on every draw, which fills gaText and eddText just before they are painted, so both
 * strings follow the current length and the due date follows the current clock. Only kind 0
 * produces estimates; any other kind shows "--" in both rows.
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

// 胎龄估算叠加显示
public class FetalAgeOverlay extends LineMeasure {

    public int kind = 0;

    public static final int DEFAULT_KIND = 0;

    @Override
    public boolean isMultiPoint() { return false; }

    @Override
    public void drawLabel(Canvas canvas) {
        // A selected label first gets a translucent green fill (alpha 0x70) over its whole hit
        // area, so the mark and text are painted on top of it.
        if (selected) {
            Paint bgPaint = new Paint();
            bgPaint.setStyle(Paint.Style.FILL);
            bgPaint.setColor(0x7000FF00);
            canvas.drawRect(hitArea.x, hitArea.y,
                    hitArea.x + hitArea.width, hitArea.y + hitArea.height, bgPaint);
        }

        Bitmap mark = USMarkView.getBitmap(markStyle, false);
        float w = mark.getWidth();
        float h = mark.getHeight();
        Matrix matrix = new Matrix();
        // Dividing by the source size and by 2 makes the mark markSize/2 wide and tall whatever
        // the bitmap's own size; the text below starts at x + markSize/2, just right of it.
        matrix.setScale(markSize / w / 2.0f, markSize / h / 2.0f);
        Bitmap scaled = Bitmap.createBitmap(mark, 0, 0, (int)w, (int)h, matrix, true);
        canvas.drawBitmap(scaled, hitArea.x, hitArea.y, null);

        Paint p = new Paint();
        p.setColor(Color.WHITE);
        p.setStrokeWidth(2);
        p.setTextSize(baseTextSize);

        float length = getLength();
        updateEstimates(length);

        int hsdIdentifier = appContext.getResources().getIdentifier("human_gsd_v", "string", appContext.getPackageName());
        // Rounds the length to one decimal place: 28.46 becomes 284.6, rounds to 285 and prints as
        // 28.5mm.
        String hsd = appContext.getResources().getString(hsdIdentifier) +": "+Math.round(length*10)/10f+"mm";
        // The rows sit one, two and three lineOffsets below the top of the hit area, which matches
        // getLineCount returning 3.
        canvas.drawText(hsd, hitArea.x+markSize/2, hitArea.y+lineOffset, p);
        canvas.drawText(gaText, hitArea.x+markSize/2, hitArea.y+lineOffset*2, p);
        canvas.drawText(eddText, hitArea.x+markSize/2, hitArea.y+lineOffset*3, p);
    }

    public String gaText, eddText;

    @Override
    public int getLineCount() { return 3; }

    public int getKind() { return kind; }

    public void updateEstimates(float length){
        // -1 stays for any kind other than 0 and leads to the "--" branch.
        float ga = -1;
        if(kind==0){
            // 由测量长度(mm)估算孕龄天数，>=40 视为无效
            float age = (length/10f + 0.1f)/0.14f;
            // Example: 28 mm gives (2.8 + 0.1) / 0.14 ≈ 20.7 days; any length of 55 mm or more
            // reaches 40 and is set to -1.
            if(age>=40) age = -1;
            ga = age;
        }
        // A length of 0 or more gives at least about 0.71 from the formula, so only the -1 cases
        // reach the "--" branch.
        if(ga>0){
            // The due date is now plus the 280 - ga days left, in milliseconds. It is formatted in
            // the device's default time zone.
            long eddm = (long)(new Date().getTime() + 24*(280-ga)*60*60*1000);
            Date e = new Date();
            e.setTime(eddm);

            // The pattern gives year-month-day, e.g. 2-digit month and day with a 4-digit year, in
            // the device's default locale.
            SimpleDateFormat simpleDateFormatEnd = new SimpleDateFormat("yyyy-MM-dd");
            String edd = simpleDateFormatEnd.format(e);

            // 从 string resources 获取本地化标签
            int e_id = appContext.getResources().getIdentifier("human_edd", "string", appContext.getPackageName());
            int fgd_id = appContext.getResources().getIdentifier("human_ga", "string", appContext.getPackageName());
            eddText = appContext.getResources().getString(e_id) +": "+ edd;
            // Adding 0.5 before the int cast rounds to the nearest day: 20.7 prints as 21d.
            gaText = appContext.getResources().getString(fgd_id) +": "+ ((int)(ga+0.5f)) + "d";
        }else{
            eddText = "--";
            gaText = "--";
        }
    }

    public void setKind(int kind) { this.kind = kind; }

}
