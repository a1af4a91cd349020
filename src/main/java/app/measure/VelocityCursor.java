/*
 * A measurement item with two draggable handles, V1 and V2, whose heights above a baseline become
 * two velocities and their ratio, drawn as a three-line text block. draw fills in default handles
 * if none exist, outlines the selected handle's row with a dashed green line, paints both handles
 * with labels, then calls drawVelocityText. hitTest sets the shared selectedHandle and selected
 * fields that draw and drawVelocityText read, and update clears them. addPoint fills whichever
 * handles are still null, and isComplete reports true once both exist.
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

public class VelocityCursor extends MeasureItem implements Serializable{
    public Handle v1Handle = null;
    public Handle v2Handle = null;

    private void drawVelocityText(Canvas canvas)
    {
        // When selected, the text block's hitArea is filled with translucent green, with alpha
        // 0x70.
        if (this.selected == true)
        {
            {
                Paint linePaint = new Paint();
                linePaint.setStyle(Paint.Style.FILL);
                linePaint.setColor(0x7000FF00);
                canvas.drawRect(hitArea.x, hitArea.y, hitArea.x+hitArea.width, hitArea.y+hitArea.height,
                        linePaint);
            }
        }

        Bitmap md = USMarkView.getBitmap(markStyle, false);
        int w = md.getWidth();
        int h = md.getHeight();

        Matrix matrix = new Matrix();
        // Division runs left to right, so the mark is drawn at half of markSize; for example,
        // markSize 80 over a bitmap width of 40 gives 80 / 40 / 2 = 1.0.
        float scaleWd = markSize / (float)w/2;
        float scaleHt = markSize / (float)h/2;
        matrix.setScale(scaleWd, scaleHt);

        Bitmap newImg = Bitmap.createBitmap(md, 0, 0, w, h, matrix, true);
        canvas.drawBitmap(newImg, hitArea.x, hitArea.y, null);


        if(v1Handle != null)
        {
            Paint paint = new Paint();
            paint.setColor(Color.WHITE);
            paint.setStrokeWidth(2);
            paint.setTextSize(baseTextSize * 0.8f);
            paint.setStyle(Paint.Style.FILL);

            // Each velocity is proportional to the handle's distance above the baseline
            float v1 = 0;
            // The baseline sits at viewHeight * (lineWidth * 0.075 + 0.7); with viewHeight 1000
            // and lineWidth 2 it is 850, so a handle at y 750 gives VY1 = 100, which is then
            // scaled by ratio.
            float VY1 = USMarkView.viewHeight * (lineWidth * 0.075f + 0.7f) - v1Handle.y;

            if(VY1 != 0)
            {
                v1 = ratio * VY1;
            }

            float v2 = 0;
            float VY2 = USMarkView.viewHeight * (lineWidth * 0.075f + 0.7f) - v2Handle.y;
            if(VY2 != 0)
            {
                v2 = ratio * VY2;
            }

            // When v2 is zero the float division would give Infinity or NaN, so the ratio
            // stays at zero in that case.
            float V = 0;
            if(v2 != 0)
            {
                V = v1 / v2;
            }

            String format1 = "";
            String format2 = "";
            String format3 = "";

            // getIdentifier resolves the label string by name at runtime; it returns 0 when no
            // such resource exists, and getString then throws Resources.NotFoundException.
            int labelKey1 = GraphicItem.appContext.getResources().getIdentifier("human_pw_velocity", "string", GraphicItem.appContext.getPackageName());
            int labelKey2 = GraphicItem.appContext.getResources().getIdentifier("human_ratio", "string", GraphicItem.appContext.getPackageName());

            // Multiplying by 100, rounding to an int and dividing by 100f keeps two decimals; for
            // example, 12.346 becomes 1234.6, rounds to 1235 and prints as 12.35.
            format1 = GraphicItem.appContext.getResources().getString(labelKey1) + "1: " +  Math.round(v1 * 100) / 100f + "cm/s";
            format2 = GraphicItem.appContext.getResources().getString(labelKey1) + "2: " +  Math.round(v2 * 100) / 100f + "cm/s";
            format3 = GraphicItem.appContext.getResources().getString(labelKey2) + "（V）: " + Math.round(V * 100) / 100f +"";

            // The three lines are stacked lineOffset apart, which matches the three lines reported
            // by getLineCount.
            canvas.drawText(format1, hitArea.x + GraphicItem.markSize / 2.0f, hitArea.y + lineOffset, paint);
            canvas.drawText(format2, hitArea.x + GraphicItem.markSize / 2.0f, hitArea.y + lineOffset * 2.0f, paint);
            canvas.drawText(format3, hitArea.x + GraphicItem.markSize / 2.0f, hitArea.y + lineOffset * 3.0f, paint);
        }
    }

    @Override
    public void onBitmapChanged(Bitmap mdLtBmp, Bitmap mdSltBmp)
    {
        super.onBitmapChanged(mdLtBmp, mdSltBmp);
    }

    @Override
    public void update() {
        // Clears both the handle selection and the text-block selection.
        selectedHandle = null;
        selected = false;
    }

    @Override
    public void draw(Canvas canvas)
    {
        super.draw(canvas);
        // Missing handles get default positions so the item can draw before any addPoint:
        // horizontally centred at 75% of the view height, with V2 100 px to the right of V1.
        if(v1Handle == null)
            v1Handle = new Handle(USMarkView.viewWidth/2.0f, USMarkView.viewHeight * 0.75f, markStyle);
        if(v2Handle == null)
            v2Handle = new Handle(USMarkView.viewWidth/2.0f+ 100, USMarkView.viewHeight * 0.75f, markStyle);

        Paint p1 = new Paint();
        p1.setStrokeWidth(1);
        p1.setColor(Color.WHITE);
        p1.setStyle(Paint.Style.STROKE);
        p1.setTextSize(baseTextSize * 0.8f);
        // The dash pattern is 10 px drawn and 10 px skipped, with the pattern shifted by a phase
        // of 2.
        DashPathEffect dashPathEffect=new DashPathEffect(new float[]{10,10,10,10},2);
        p1.setPathEffect(dashPathEffect);

        {
            if(selectedHandle == v1Handle)
            {
                p1.setColor(Color.GREEN);
                Path hl = new Path();
                hl.moveTo(0, v1Handle.y);
                // The guide line runs from the left edge and stops 140 px short of the right edge.
                hl.lineTo(USMarkView.viewWidth - 140, v1Handle.y);
                canvas.drawPath(hl, p1);
            }
        }

        {
            if(selectedHandle == v2Handle)
            {
                p1.setColor(Color.GREEN);
                Path hl = new Path();
                hl.moveTo(0, v2Handle.y);
                hl.lineTo(USMarkView.viewWidth - 140, v2Handle.y);
                canvas.drawPath(hl, p1);
            }
        }


        // Resets the colour and style after a possible green highlight, so both labels are drawn
        // in solid white.
        p1.setColor(Color.WHITE);
        p1.setStyle(Paint.Style.FILL);

        if(v1Handle != null)
        {
            v1Handle.drawHandle(canvas, v1Handle == selectedHandle);

            canvas.drawText("V1", v1Handle.x + 40, v1Handle.y+20, p1);
        }

        if(v2Handle != null)
        {
            v2Handle.drawHandle(canvas, v2Handle == selectedHandle);

            canvas.drawText("V2", v2Handle.x + 40, v2Handle.y+20, p1);
        }

        drawVelocityText(canvas);
    }

    @Override
    public  GraphicItem hitTest(PointF tp)
    {
        // Handles are tested before the text block, so a touch on a handle selects that handle
        // even where it overlaps hitArea.
        if(v1Handle != null)
        {
            selectedHandle = v1Handle.findHandle(tp);
            if(selectedHandle != null)
                return this;
        }

        if(v2Handle != null)
        {
            selectedHandle = v2Handle.findHandle(tp);
            if(selectedHandle != null)
                return this;
        }

        // A miss on the text block clears both kinds of selection and returns null, so the caller
        // sees no hit.
        if(super.hitTest2(tp) == false)
        {
            selectedHandle = null;
            this.selected = false;

            return null;
        }

        this.selected = true;
        return this;
    }

    @Override
    public boolean isComplete()
    {
        return v1Handle != null && v2Handle != null;
    }

    @Override
    public void addPoint(PointF tp)
    {
        // When both handles are null, a single call places V1 and then V2 at the same touch point,
        // which makes the item complete at once.
        if(v1Handle == null)
        {
            v1Handle = new Handle(tp.x, tp.y, markStyle);
            selectedHandle = null;
        }

        if(v2Handle == null)
        {
            v2Handle = new Handle(tp.x, tp.y, markStyle);
            selectedHandle = null;
        }
    }

    @Override
    public int getLineCount() {return 3;}

    @Override
    public Handle getSelectedHandle() {return selectedHandle;}
}
