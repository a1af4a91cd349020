/*
 * Measures heart rate from two vertical cursors: their horizontal gap divided by offsetRatio is
 * taken as the time for two beats and converted to beats per minute. Cursors come from the first
 * two addPoint calls or, if still missing when draw runs, from default positions on either side of
 * the view centre. draw renders a dashed line at each cursor and at their midpoint, then the
 * handles, then a label with the rate. hitTest picks the handle a touch grabs, and toJson exports
 * the same rate.
 */
package app.measure;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.mimero.measurekit.USMarkView;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class HeartRateTool
        extends MeasureItem
implements Serializable
{
    /**
     * Left and right cursors. Either stays null until addPoint or the first draw creates it, so
     * every method checks for null before use.
     */
    public MeasureItem.Handle startHandle = null;
    public MeasureItem.Handle endHandle = null;

    /**
     * Draws the result box at hitArea: a translucent fill when selected, the mark bitmap, and the
     * rate text to the right of the mark.
     */
    private void drawLabel(Canvas canvas)
    {
        if (this.selected)
        {
            Paint highlightPaint = new Paint();
            highlightPaint.setStyle(Paint.Style.FILL);
            highlightPaint.setColor(0x7000FF00);
            canvas.drawRect(this.hitArea.x, this.hitArea.y, this.hitArea.x + this.hitArea.width, this.hitArea.y + this.hitArea.height, highlightPaint);
        }
        Bitmap markBitmap = USMarkView.getBitmap(this.markStyle, false);
        float width = markBitmap.getWidth();
        float height = markBitmap.getHeight();
        Matrix matrix = new Matrix();
        // Shrinks the mark to half of markSize on each axis, e.g. markSize 64 with a 128x128
        // bitmap gives scale 0.25, a 32x32 mark.
        matrix.setScale(this.markSize / width / 2.0F, this.markSize / height / 2.0F);
        Bitmap scaledBitmap = Bitmap.createBitmap(markBitmap, 0, 0, (int)width, (int)height, matrix, true);
        canvas.drawBitmap(scaledBitmap, this.hitArea.x, this.hitArea.y, null);
        TextPaint textPaint = new TextPaint();
        textPaint.setColor(-1);
        textPaint.setStrokeWidth(2.0F);
        textPaint.setTextSize(this.baseTextSize);
        // Looks up the label string by resource name at run time. If the name is not in the app
        // package the id is 0 and getString throws.
        int id = this.appContext.getResources().getIdentifier("human_pw_heart2", "string", this.appContext.getPackageName());
        // Rounds the rate to one decimal (80.04 becomes 800.4, then 800, then 80.0). The layout
        // wraps text wider than 180 dp.
        StaticLayout layout = new StaticLayout(this.appContext.getResources().getString(id) + ": " + Math.round(getHeartRate() * 10.0F) / 10.0F + "bpm", textPaint, (int)(this.dpUnit * 180), Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true);
        // save/restore keeps the translate from shifting anything drawn after the label.
        canvas.save();
        canvas.translate(this.hitArea.x + this.markSize / 2.0F, this.hitArea.y);
        layout.draw(canvas);
        canvas.restore();
    }

    @Override
    public void onBitmapChanged(Bitmap bitmap1, Bitmap bitmap2)
    {
        super.onBitmapChanged(bitmap1, bitmap2);
    }

    @Override
    public void update()
    {
        // Drops both the handle selection and the label selection, so the next draw shows no green
        // highlights.
        this.selectedHandle = null;
        this.selected = false;
    }

    @Override
    public void draw(Canvas canvas)
    {
        super.draw(canvas);
        // Default cursors sit an eighth of the width either side of the centre at 85% of the
        // height, e.g. x 300 and 500 when viewWidth is 800. After this both handles exist, so
        // later addPoint calls do nothing.
        if (this.startHandle == null)
        {
            this.startHandle = new MeasureItem.Handle(USMarkView.viewWidth / 2.0F - USMarkView.viewWidth / 8.0F, USMarkView.viewHeight * 0.85F, this.markStyle);
        }
        if (this.endHandle == null)
        {
            this.endHandle = new MeasureItem.Handle(USMarkView.viewWidth / 2.0F + USMarkView.viewWidth / 8.0F, USMarkView.viewHeight * 0.85F, this.markStyle);
        }
        if (this.startHandle != null)
        {
            Paint linePaint = new Paint();
            linePaint.setStrokeWidth(1.0F);
            linePaint.setColor(-1);
            linePaint.setStyle(Paint.Style.STROKE);
            // Dashes of 10 px on and 10 px off. Each line runs from 70% of the view height to the
            // bottom.
            linePaint.setPathEffect(new DashPathEffect(new float[]{10.0f, 10.0f, 10.0f, 10.0f}, 2.0f));
            Path startPath = new Path();
            startPath.moveTo(this.startHandle.x, USMarkView.viewHeight * 0.7F);
            startPath.lineTo(this.startHandle.x, USMarkView.viewHeight);
            // Only the grabbed cursor's line is drawn in the highlight colour.
            if (this.selectedHandle == this.startHandle) {
                linePaint.setColor(-16711936);
            }
            canvas.drawPath(startPath, linePaint);
            if (this.endHandle != null)
            {
                // dashed line halfway between the two cursors
                float middle = (this.startHandle.x + this.endHandle.x) / 2.0F;
                Path middlePath = new Path();
                middlePath.moveTo(middle, USMarkView.viewHeight * 0.7F);
                middlePath.lineTo(middle, USMarkView.viewHeight);
                // Resets the colour the start line may have set, so the midpoint line never
                // appears highlighted.
                linePaint.setColor(-1);
                canvas.drawPath(middlePath, linePaint);
                Path endPath = new Path();
                endPath.moveTo(this.endHandle.x, USMarkView.viewHeight * 0.7F);
                endPath.lineTo(this.endHandle.x, USMarkView.viewHeight);
                if (this.selectedHandle == this.endHandle) {
                    linePaint.setColor(-16711936);
                } else {
                    linePaint.setColor(-1);
                }
                canvas.drawPath(endPath, linePaint);
            }
        }
        // Handles are drawn after the lines so they sit on top of them.
        if (this.startHandle != null) {
            this.startHandle.drawHandle(canvas, this.startHandle == this.selectedHandle);
        }
        if (this.endHandle != null) {
            this.endHandle.drawHandle(canvas, this.endHandle == this.selectedHandle);
        }
        // The label is drawn last, over the cursors.
        drawLabel(canvas);
    }

    @Override
    public GraphicItem hitTest(PointF point)
    {
        // handles are tested before the label area
        if ((this.endHandle == null) || ((this.selectedHandle = this.endHandle.findHandle(point)) == null))
        {
            // The end handle is tried first, so when both handles overlap the touch grabs the end
            // one. Each findHandle result is stored in selectedHandle as it is tested.
            if ((this.startHandle == null) || ((this.selectedHandle = this.startHandle.findHandle(point)) == null))
            {
                // No handle was hit, so the label area decides. On a hit the item is selected
                // while selectedHandle stays null, which makes a drag move the label rather than a
                // cursor.
                if (super.hitTest2(point))
                {
                    this.selected = true;
                    return this;
                }
                // A miss clears both kinds of selection and returns null so the caller can try
                // other items.
                this.selectedHandle = null;
                this.selected = false;
                return null;
            }
        }
        return this;
    }

    @Override
    public boolean isComplete()
    {
        return (this.startHandle != null) && (this.endHandle != null);
    }

    public float getHeartRate()
    {
        // Example: cursors 300 px apart with offsetRatio 200 give 1.5 s, so 2 / 1.5 * 60 = 80 bpm.
        // Cursors at the same x give 0, as there is no span to measure.
        if ((this.startHandle != null) && (this.endHandle != null)) {
            // Equal x would divide by zero in the formula below.
            if (this.startHandle.x == this.endHandle.x) {
                return 0.0F;
            }
            // two beats over the span between the cursors, scaled to one minute
            return 2.0F / (Math.abs(this.startHandle.x - this.endHandle.x) / this.offsetRatio) * 60.0F;
        }
        // Also returned when either cursor is missing.
        return 0.0F;
    }

    @Override
    public void addPoint(PointF point)
    {
        // The first call places the start cursor, the second places the end cursor, and later
        // calls are ignored.
        if (this.startHandle == null)
        {
            this.selectedHandle = null;
            this.startHandle = new MeasureItem.Handle(point.x, point.y, this.markStyle);
        }
        else if (this.endHandle == null)
        {
            this.selectedHandle = null;
            this.endHandle = new MeasureItem.Handle(point.x, point.y, this.markStyle);
        }
    }

    @Override
    public int getLineCount()
    {
        return 2;
    }

    @Override
    public JSONObject toJson()
    {
        JSONObject json = new JSONObject();
        try
        {
            JSONObject values = new JSONObject();
            // Stores the unrounded rate, unlike the label, which shows one decimal.
            values.put("human_pw_heart2", getHeartRate());
            json.put("human_pw_heart2", values);
        }
        catch (JSONException e)
        {
            // Turns the checked JSONException into an unchecked one, so toJson never reports
            // failure through its return value.
            throw new RuntimeException(e);
        }
        return json;
    }

    @Override
    public MeasureItem.Handle getSelectedHandle()
    {
        return this.selectedHandle;
    }
}
