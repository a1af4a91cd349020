/*
 * Lets the user place three handles, a vertex and two arm ends, and shows the angle at the vertex
 * in degrees. addPoint fills the handles in the order vertex, armStart, armEnd, and draw places
 * any handle still missing at a default spot, so after any draw all three exist. draw paints the
 * handles, then two dashed white arms from the vertex, then a label from drawLabels, which calls
 * computeAngle. hitTest and update set the inherited selectedHandle and selected fields, which
 * draw and drawLabels read for highlighting.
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
 * Three points measurement
 */
public class AngleMeasure extends MeasureItem implements Serializable {
    /**
     * The vertex is the corner of the angle, and armStart and armEnd are the far ends of its two
     * arms; each stays null until addPoint or draw creates it.
     */
    public Handle vertex = null;
    public Handle armStart = null;
    public Handle armEnd = null;

    @Override
    public boolean isDashed() {
        return super.isDashed();
    }

    @Override
    public void onBitmapChanged(Bitmap bitmap, Bitmap source) {
        super.onBitmapChanged(bitmap, source);
    }

    @Override
    public void setScale2(float s) {
        super.setScale2(s);
    }

    /**
     * Drops both the handle selection and the whole-item selection, so the next draw shows no
     * highlight.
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
        if (vertex == null) {
            // Defaults sit in a row chosen by slot: with an 800x800 view and slot 0, the vertex
            // lands at (300, 300), armStart at (500, 300) and armEnd at (500, 400), which gives
            // about 26.6 degrees.
            float x = USMarkView.viewWidth / 2.0f - USMarkView.viewWidth / 8.0f;
            float y = USMarkView.viewHeight * (slot + 3) / 8.0f;
            vertex = new Handle(x, y, markStyle);
        }
        if (armStart == null) {
            float x = USMarkView.viewWidth / 2.0f + USMarkView.viewWidth / 8.0f;
            float y = USMarkView.viewHeight * (slot + 3) / 8.0f;
            armStart = new Handle(x, y, markStyle);
        }
        if(armEnd == null){
            float x = USMarkView.viewWidth / 2.0f + USMarkView.viewWidth / 8.0f;
            float y = USMarkView.viewHeight * (slot + 3) / 8.0f + USMarkView.viewHeight / 8.0f;
            armEnd = new Handle(x, y, markStyle);
        }

        // A new paint is built on every draw; intervals of 10 on and 10 off with phase 1 make both
        // arms dashed.
        Paint linePaint = new Paint();
        linePaint.setStrokeWidth(2.0f);
        linePaint.setColor(Color.WHITE);
        linePaint.setStyle(Paint.Style.STROKE);
        float[] range = {10f, 10f, 10f, 10f};
        DashPathEffect dash = new DashPathEffect(range, 1f);
        linePaint.setPathEffect(dash);

        // Drawing the handles
        if(vertex!=null){
            // Handles are painted before the arms, so the dashed lines lie over them; the handle
            // equal to selectedHandle gets true as its second argument.
            vertex.drawHandle(canvas, vertex == selectedHandle);
        }
        if(armStart!=null){
            armStart.drawHandle(canvas, armStart == selectedHandle);
        }
        if(armEnd!=null){
            armEnd.drawHandle(canvas, armEnd == selectedHandle);
        }

        // Drawing the lines
        if(vertex!=null&&armStart!=null){
            Path line = new Path();
            line.moveTo(vertex.x, vertex.y);
            line.lineTo(armStart.x, armStart.y);
            canvas.drawPath(line, linePaint);
        }

        if(vertex!=null&&armEnd!=null){
            Path line = new Path();
            line.moveTo(vertex.x, vertex.y);
            line.lineTo(armEnd.x, armEnd.y);
            canvas.drawPath(line, linePaint);
        }

        // Drawing labels
        drawLabels(canvas);
    }



    @Override
    public GraphicItem hitTest(PointF pt) {
        // Handles are tried in the order armEnd, armStart, vertex, so the first match wins where
        // they overlap; each try stores its findHandle result in selectedHandle, so a miss leaves
        // null there.
        if(armEnd!=null&& (selectedHandle = armEnd.findHandle(pt)) != null) return this;
        if(armStart!=null&& (selectedHandle = armStart.findHandle(pt)) != null) return this;
        if(vertex!=null&&(selectedHandle = vertex.findHandle(pt)) != null) return this;

        // Only when no handle is hit does the inherited hitTest2 check decide whether the whole
        // item counts as selected.
        if(super.hitTest2(pt))
        {
            selected = true;
            return this;
        }
        selectedHandle = null;
        selected = false;
        return null;
    }

    /**
     * To determine whether the measurement has finished
     *
     * @return true if done
     */
    @Override
    public boolean isComplete() {
        // Because draw fills in missing handles, this is true after any draw.
        return vertex != null && armStart != null && armEnd != null;
    }



    /**
     * Compute result of the measurement
     * @return angle between two lines created by the three points
     */
    public Float computeAngle() {
        // Returns 0 instead of computing while any handle is missing.
        if (vertex == null || armStart == null || armEnd == null)
            return 0f;
        // Law of cosines: length1 is the side opposite the vertex, and length2 and length3 are the
        // arms. Example: vertex (0,0), armStart (1,0) and armEnd (0,1) give lengths √2, 1 and 1,
        // so cosine = (1 + 1 − 2) / 2 = 0 and the angle is 90.
        float length1 = (float) Math.sqrt(Math.pow(armStart.x - armEnd.x, 2)
                + Math.pow(armStart.y - armEnd.y, 2));
        float length2 = (float) Math.sqrt(Math.pow(vertex.x - armStart.x, 2)
                + Math.pow(vertex.y - armStart.y, 2));
        float length3 = (float) Math.sqrt(Math.pow(vertex.x - armEnd.x, 2)
                + Math.pow(vertex.y - armEnd.y, 2));
        double cosine = (float) ((Math.pow(length2, 2) + Math.pow(length3, 2) - Math.pow(length1, 2)) / (2 * length2 * length3));
        // Clamping to [-1, 1] stops float rounding from pushing the value outside the domain of
        // acos; for finite input the result lies between 0 and 180 degrees.
        double radian = Math.acos(Math.max(-1.0, Math.min(1.0, cosine)));
        return (float)(radian * 180 / Math.PI);
    }

    @Override
    public int getType() {
        return super.getType();
    }

    /**
     * Draw labels of the result of measurement
     * @param canvas canvas for drawing
     */
    public void drawLabels(Canvas canvas) {
        // While the item is selected, its hit area is filled with semi-transparent green behind
        // the label.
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
        // Each side of the mark bitmap is scaled to markSize/2: with markSize 64 and a 128-pixel
        // bitmap the factor is 0.25, giving 32 pixels.
        matrix.setScale(markSize / width / 2, markSize / height / 2);

        Bitmap resized = Bitmap.createBitmap(bitmap, 0, 0, (int) width, (int) height, matrix, true);
        canvas.drawBitmap(resized, hitArea.x, hitArea.y, null);

        Paint textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setStrokeWidth(2.0f);
        textPaint.setTextSize(baseTextSize);
        // Rounds to one decimal: 26.565 becomes round(265.65) = 266, shown as 26.6.
        String angleValueString = "" + (Math.round(computeAngle() * 10) / 10.0f);

        // The label prefix is looked up by resource name at runtime; if no string named
        // human_angle exists, getIdentifier returns 0 and getString throws.
        int i = GraphicItem.appContext.getResources().getIdentifier("human_angle", "string", GraphicItem.appContext.getPackageName());

        String angleString = GraphicItem.appContext.getResources().getString(i) + ": " + angleValueString + "°";
        // The text starts markSize/2 right of the hit area's left edge, just past the icon, and
        // one lineOffset down.
        canvas.drawText(angleString, hitArea.x + markSize / 2, hitArea.y + lineOffset, textPaint);
    }

    @Override
    public void addPoint(PointF pt) {
        // Each call fills the first missing handle and clears the handle selection; once all three
        // exist, further points are ignored.
        if(vertex==null) {
            vertex = new Handle(pt.x, pt.y, markStyle);
            selectedHandle = null;
        }
        else if(armStart==null) {
            armStart = new Handle(pt.x, pt.y, markStyle);
            selectedHandle = null;
        }
        else if(armEnd==null){
            armEnd = new Handle(pt.x, pt.y, markStyle);
            selectedHandle = null;
        }
    }

    @Override
    public Handle getSelectedHandle() {
        return selectedHandle;
    }
}
