/*
 * Lets the user place two line segments with four handles and shows both lengths and the ratio of
 * the shorter length to the longer. addPoint fills the handles in order, first segment start and
 * end and then the second segment, and draw places any handle still missing at a default spot, so
 * after a draw all four exist. draw paints the two dashed segments, then the handles on top, then
 * three label rows from drawLabels, which measures each segment with distanceBetween. hitTest and
 * update set the inherited selectedHandle and selected fields, which draw uses for highlighting.
 */
package app.measure;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import com.mimero.measurekit.USMarkView;

import java.io.Serializable;

/**
 * Four points measurement
 */
public class LengthRatioMeasure extends MeasureItem implements Serializable {
    /**
     * lineOne handles are the two ends of the first segment and lineTwo handles the ends of the
     * second; each stays null until addPoint or draw creates it.
     */
    public Handle lineOneStart = null;
    public Handle lineOneEnd = null;
    public Handle lineTwoStart = null;
    public Handle lineTwoEnd = null;

    /**
     * Always reports false, whatever the inherited method would return.
     */
    @Override
    public boolean isDashed() {
        return false;
    }

    @Override
    public void onBitmapChanged(Bitmap bitmap, Bitmap source) {
        super.onBitmapChanged(bitmap, source);
    }

    /**
     * Clears both the handle selection and the whole-item selection.
     */
    @Override
    public void update() {
        selectedHandle = null;
        selected = false;
    }

    @Override
    public void draw(Canvas canvas) {

        super.draw(canvas);
        /**
         * If handles haven't initialized, do it
         */
        if(lineOneStart==null){
            // Defaults with an 800x800 view and slot 0: line one runs from (300, 300) to (300,
            // 400), length 100 before scaling. Line two sits at half that row height and runs from
            // (500, 150) to (500, 350), length 200, which gives a ratio of 0.5.
            float x = USMarkView.viewWidth / 2.0f - USMarkView.viewWidth / 8.0f;
            float y = USMarkView.viewHeight * (slot + 3) / 8.0f;
            lineOneStart = new Handle(x, y, markStyle);
        }
        if(lineOneEnd==null){
            float x = USMarkView.viewWidth / 2.0f - USMarkView.viewWidth / 8.0f;
            float y = USMarkView.viewHeight * (slot + 3) / 8.0f + USMarkView.viewHeight / 8.0f;
            lineOneEnd = new Handle(x, y, markStyle);
        }
        if (lineTwoStart==null){
            float x = USMarkView.viewWidth / 2.0f + USMarkView.viewWidth / 8.0f;
            float y = USMarkView.viewHeight * (slot + 3) / 8.0f / 2.0f;
            lineTwoStart = new Handle(x, y, markStyle);
        }
        if (lineTwoEnd==null){
            float x = USMarkView.viewWidth / 2.0f + USMarkView.viewWidth / 8.0f;
            float y = USMarkView.viewHeight * (slot + 3) / 8.0f / 2.0f + USMarkView.viewHeight / 4.0f;
            lineTwoEnd = new Handle(x, y, markStyle);
        }

        // Segments are drawn only when all four handles exist, which the defaults above guarantee.
        // The dash is 10 on and 10 off with phase 2, and the handles are painted afterwards so
        // they sit over the line ends.
        if (lineOneStart!=null&&lineOneEnd!=null&&lineTwoStart!=null&&lineTwoEnd!=null){
            Paint linePaint = new Paint();
            linePaint.setStrokeWidth(2.0f);
            linePaint.setColor(Color.WHITE);
            linePaint.setStyle(Paint.Style.STROKE);
            float[] range = {10f, 10f, 10f, 10f};
            DashPathEffect dash = new DashPathEffect(range, 2f);

            linePaint.setPathEffect(dash);

            Path line1 = new Path();
            line1.moveTo(lineOneStart.x, lineOneStart.y);
            line1.lineTo(lineOneEnd.x, lineOneEnd.y);
            canvas.drawPath(line1, linePaint);

            Path line2 = new Path();
            line2.moveTo(lineTwoStart.x, lineTwoStart.y);
            line2.lineTo(lineTwoEnd.x, lineTwoEnd.y);
            canvas.drawPath(line2, linePaint);
        }

        // Drawing the handles
        if(lineOneStart!=null){
            lineOneStart.drawHandle(canvas, lineOneStart == selectedHandle);
        }
        if(lineOneEnd!=null){
            lineOneEnd.drawHandle(canvas, lineOneEnd == selectedHandle);
        }
        if(lineTwoStart!=null){
            lineTwoStart.drawHandle(canvas, lineTwoStart == selectedHandle);
        }
        if(lineTwoEnd!=null){
            lineTwoEnd.drawHandle(canvas, lineTwoEnd == selectedHandle);
        }
        // Drawing labels
        drawLabels(canvas);
    }

    /**
     * Three matches the three label rows that drawLabels writes at lineOffset, 2·lineOffset and
     * 3·lineOffset.
     */
    @Override
    public int getLineCount() {
        return 3;
    }

    @Override
    public GraphicItem hitTest(PointF pt) {
        // Handles are tried in the order lineOneEnd, lineOneStart, lineTwoStart, lineTwoEnd, so
        // the first match wins where they overlap; each try overwrites selectedHandle, and a miss
        // stores null.
        if( lineOneEnd!=null&& (selectedHandle = lineOneEnd.findHandle(pt)) != null) return this;
        if(lineOneStart!=null&&(selectedHandle = lineOneStart.findHandle(pt)) != null) return this;
        if(lineTwoStart!=null&&(selectedHandle = lineTwoStart.findHandle(pt)) != null) return this;
        if(lineTwoEnd!=null&&(selectedHandle = lineTwoEnd.findHandle(pt)) != null) return this;
        // Only when no handle is hit does the inherited hitTest2 check decide whether the whole
        // item is selected.
        if(super.hitTest2(pt))
        {
            selected = true;
            return this;
        }
        selectedHandle = null;
        selected = false;
        return null;
    }

    @Override
    public boolean isComplete() {
        // This holds after any draw, since draw creates missing handles.
        return lineOneStart != null && lineOneEnd != null && lineTwoStart != null && lineTwoEnd != null;
    }

    /**
     * Euclidean distance between two handles multiplied by scale2, or 0 if either handle is null.
     * Example: (300,300) and (300,400) with a scale2 of 0.5 give 50.
     */
    public float distanceBetween(Handle pt1, Handle pt2){
        if(pt1!=null&&pt2!=null){
            return (float) Math.sqrt((pt1.x-pt2.x)*(pt1.x-pt2.x)+(pt1.y-pt2.y)*(pt1.y-pt2.y))*scale2;
        }
        return 0f;
    }

    public void drawLabels(Canvas canvas) {
        // While the item is selected, its hit area is filled with semi-transparent green behind
        // the labels.
        if (selected) {
            Paint hitBoxPaint = new Paint();
            hitBoxPaint.setStyle(Paint.Style.FILL);
            hitBoxPaint.setColor(0x7000FF00);
            canvas.drawRect(hitArea.x,
                    hitArea.y,
                    hitArea.x + hitArea.width,
                    hitArea.y + hitArea.height, hitBoxPaint);
        }

        Bitmap bitmap = USMarkView.getBitmap(markStyle, false);
        float width = bitmap.getWidth();
        float height = bitmap.getHeight();

        Matrix matrix = new Matrix();
        // Each side of the mark bitmap is scaled to markSize/2, and the text starts markSize/2
        // from the left so it sits beside the icon.
        matrix.setScale(markSize / width / 2, markSize / height / 2);

        Bitmap resized = Bitmap.createBitmap(bitmap, 0, 0, (int) width, (int) height, matrix, true);
        canvas.drawBitmap(resized, hitArea.x, hitArea.y, null);


        Paint textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setStrokeWidth(2.0f);
        textPaint.setTextSize(baseTextSize);

        // The three label prefixes are found by resource name at runtime; a missing name gives id
        // 0, for which getString throws.
        int ratioStringId = GraphicItem.appContext.getResources().getIdentifier("human_length_ratio", "string", GraphicItem.appContext.getPackageName());
        int line1LengthStringId = GraphicItem.appContext.getResources().getIdentifier("human_length_1", "string", GraphicItem.appContext.getPackageName());
        int line2LengthStringId = GraphicItem.appContext.getResources().getIdentifier("human_length_2", "string", GraphicItem.appContext.getPackageName());

        float line1Length = distanceBetween(lineOneStart,lineOneEnd);
        float line2Length = distanceBetween(lineTwoStart,lineTwoEnd);
        // Divides the shorter length by the longer, so the ratio is at most 1 and equal lengths
        // give 1; a nonzero scale2 multiplies both lengths and cancels out. Example: 100 and 200
        // give 0.5.
        float ratio = 0;
        if(line1Length>line2Length){
            ratio = line2Length/line1Length;
        }
        else{
            ratio = line1Length/line2Length;
        }

        // Values are rounded to one decimal: 0.333 becomes round(3.33) = 3, shown as 0.3.
        String ratioString = GraphicItem.appContext.getResources().getString(ratioStringId) + ": " + (Math.round(ratio * 10) / 10.0f);
        String line1Length_string = GraphicItem.appContext.getResources().getString(line1LengthStringId) + ": " + (Math.round(line1Length * 10) / 10.0f);
        String line2Length_string = GraphicItem.appContext.getResources().getString(line2LengthStringId) + ": " + (Math.round(line2Length * 10) / 10.0f);
        // The ratio, first length and second length go in rows one lineOffset apart below the top
        // of the hit area.
        canvas.drawText(ratioString, hitArea.x + markSize / 2, hitArea.y + lineOffset, textPaint);
        canvas.drawText(line1Length_string, hitArea.x + markSize / 2, hitArea.y + lineOffset*2, textPaint);
        canvas.drawText(line2Length_string, hitArea.x + markSize / 2, hitArea.y + lineOffset*3, textPaint);
    }

    @Override
    public void addPoint(PointF pt) {
        // Each call fills the first missing handle: points one and two make the first segment and
        // points three and four the second; after that, further points are ignored.
        if(lineOneStart==null) {
            lineOneStart = new Handle(pt.x, pt.y, markStyle);
            selectedHandle = null;
        }
        else if(lineOneEnd==null) {
            lineOneEnd = new Handle(pt.x, pt.y, markStyle);
            selectedHandle = null;
        }
        else if(lineTwoStart==null){
            lineTwoStart = new Handle(pt.x, pt.y, markStyle);
            selectedHandle = null;
        }
        else if(lineTwoEnd==null){
            lineTwoEnd = new Handle(pt.x, pt.y, markStyle);
            selectedHandle = null;
        }
    }

    @Override
    public Handle getSelectedHandle() {
        return selectedHandle;
    }
}
