/*
 * Estimates a volume from the last three LineMeasure sections added and prints it under the base
 * drawing once all three exist. addSection keeps a sliding window of at most three sections, and
 * computeVolume multiplies their lengths, so fewer than three sections give 0 and no label.
 */
package app.measure;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class VolumeMeasure extends MeasureItem implements Serializable {
    public List<LineMeasure> sections=new ArrayList<>();

    @Override
    public boolean isMultiPoint() {
        return false;
    }

    @Override
    public boolean isClosedPath() {
        return true;
    }

    @Override
    public void draw(Canvas c) {
        super.draw(c);
        if (sections.size()==3){
            // Draw text
            Paint textPaint=new Paint();
            textPaint.setColor(0xffffffff);
            textPaint.setStrokeWidth(2);
            textPaint.setTextSize(baseTextSize);
            int volID=appContext.getResources().getIdentifier("measure_volume", "string", appContext.getPackageName());
            // The volume is rounded to two decimals before printing.
            String text=appContext.getResources().getString(volID)+": "+Math.round(100*computeVolume())/100f+"ml";
            c.drawText(text, hitArea.x+ GraphicItem.markSize/2f, hitArea.y+ MeasureItem.lineOffset,textPaint);
        }
    }

    /**
     * calcola il volume
     */
    public final float computeVolume(){
        if (sections.size()==3){
            float L1=1f;
            for (LineMeasure s:sections){
                L1=L1*s.getLength();
            }
            // The product of the three lengths is scaled by 0.52 and divided by 1000. Example: 50,
            // 40 and 30 give 60000, so the result is 31.2.
            return 0.52f*L1/1000f;
        }else
            return 0;
    }

    public void addSection(MeasureItem section){
        // The cast throws ClassCastException for anything that is not a LineMeasure. Once a fourth
        // section arrives, the oldest one is evicted.
        sections.add((LineMeasure) section);
        if (sections.size()>3) sections.remove(0);
    }

}
