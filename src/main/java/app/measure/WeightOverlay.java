/*
 * Draws the inherited overlay's length in mm and a weight in grams computed linearly from it, one
 * per text row, next to a scaled icon. A weight of zero or less is shown as "--".
 */
package app.measure;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.mimero.measurekit.USMarkView;

public class WeightOverlay extends MeasureOverlay {
    @Override
    public int getLineCount() {
        // Matches the two text rows drawLabel draws.
        return 2;
    }


    @Override
    public void drawLabel(Canvas canvas) {
        // A fresh Paint is built here and for the text, so nothing set on the shared paint field
        // affects this label.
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
        matrix.setScale(GraphicItem.markSize / viewWidth / 2,
                GraphicItem.markSize / viewHeight / 2);
        /* create a new bitmap with the matrix and original bitmap */
        Bitmap scaledBitmap = Bitmap.createBitmap(markBitmap, 0, 0, (int) viewWidth, (int) viewHeight, matrix, true);
        canvas.drawBitmap(scaledBitmap, hitArea.x, hitArea.y, null);

        Paint paint0 = new Paint();
        paint0.setColor(Color.WHITE);
        paint0.setStrokeWidth(2);
        paint0.setTextSize(baseTextSize);

        /* draw measure index */
        float bpd = getLength(); // mm
        int strId = GraphicItem.appContext.getResources().getIdentifier("human_bpd1", "string",
                GraphicItem.appContext.getPackageName());
        String reportLabel = GraphicItem.appContext.getResources().getString(strId);
        reportLabel += ": " + Math.round(bpd * 10) / 10.0f + "mm";

        /* draw estimated foetal weight */
        float weight = getWeightFromBPD(bpd);
        String reportWeight = "--";
        if (weight > 0) {
            strId = GraphicItem.appContext.getResources().getIdentifier("human_efw", "string",
                    GraphicItem.appContext.getPackageName());
            reportWeight = GraphicItem.appContext.getResources().getString(strId);
            reportWeight += ": " + Math.round(weight * 10) / 10.0f + "g";
        }

        // The length row sits at lineOffset and the weight row at twice it. Both start markSize/2
        // past hitArea.x.
        canvas.drawText(reportLabel, hitArea.x + GraphicItem.markSize / 2,
                hitArea.y + lineOffset, paint0);

        canvas.drawText(reportWeight, hitArea.x + GraphicItem.markSize / 2,
                hitArea.y + lineOffset * 2, paint0);
    }

    /* estimated weight in grams from the BPD in mm */
    public final float getWeightFromBPD(float bpd) {
        // Linear in length: 80 mm gives 8 x 900 - 5200 = 2000 g, and each extra mm adds 90 g.
        return bpd / 10.0f * 900.0f - 5200.0f;
    }
}
