/*
 * Measures a velocity spectrum. Two handles give peak systolic and end diastolic velocity as their
 * height above a baseline, scaled by ratio, and a mean velocity is integrated from spectrumData
 * between two peak markers. Callers supply the sample curve, peak indices and marker indices
 * through the setters. draw then places missing handles, on the marked samples when available, and
 * draws the cursor guides, two traces, the peak markers and the results. S/D, RI and PI are
 * derived from these values, showing "--" where a divisor is zero. drawSpectrum rebuilds peakStart
 * and peakEnd on each draw before drawResults reads them, so that call order matters.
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
import java.util.ArrayList;
import java.util.List;

public class SpectrumVelocityTool
        extends MeasureItem
implements Serializable
{
    /**
     * Height of this handle gives peak systolic velocity; endHandle gives end diastolic.
     */
    public MeasureItem.Handle startHandle;
    public MeasureItem.Handle endHandle = null;
    /**
     * Recreated by drawSpectrum from envelopeData on every draw, so any earlier position is
     * overwritten.
     */
    public MeasureItem.Handle peakEnd;
    public MeasureItem.Handle peakStart;
    /**
     * Sample indices; only [0] and [2] are read, as the bounds of the mean-velocity interval.
     */
    public int[] envelopeData = null;
    /**
     * Sample indices whose points the default cursors are placed on; [0] and [1] must be valid
     * indices into spectrumData.
     */
    public int[] markerIndices = null;
    /**
     * Sample values; a value of 128 maps to the full trace height, which is 30% of the view
     * height.
     */
    public int[] spectrumData = null;

    /**
     * Writes five result lines at lineOffset steps below hitArea, matching getLineCount. Nothing
     * but the mark is drawn until both handles exist.
     */
    private void drawResults(Canvas canvas)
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
        matrix.setScale(this.markSize / width / 2.0F, this.markSize / height / 2.0F);
        Bitmap scaledBitmap = Bitmap.createBitmap(markBitmap, 0, 0, (int)width, (int)height, matrix, true);
        canvas.drawBitmap(scaledBitmap, this.hitArea.x, this.hitArea.y, null);
        Paint textPaint = new Paint();
        textPaint.setColor(-1);
        textPaint.setStrokeWidth(2.0F);
        textPaint.setTextSize(this.baseTextSize);
        if ((this.startHandle != null) && (this.endHandle != null))
        {
            int viewHeight = USMarkView.viewHeight;
            int level = this.lineWidth;
            // velocities are measured from the baseline of the spectrum trace
            float startOffset = viewHeight * (level * 0.075F + 0.7F) - this.startHandle.y;
            float peakSystolic;
            if (startOffset != 0.0F) {
                peakSystolic = startOffset * this.ratio;
            } else {
                peakSystolic = 0.0F;
            }
            float endOffset = viewHeight * (level * 0.075F + 0.7F) - this.endHandle.y;
            float endDiastolic;
            if (endOffset != 0.0F) {
                endDiastolic = endOffset * this.ratio;
            } else {
                endDiastolic = 0.0F;
            }
            // Returns 0 unless the peak markers and spectrumData exist, which turns PI into "--".
            float meanVelocity = getTimeAveragedVelocity(canvas);
            // Two decimals, e.g. PS 100, ED 25 and mean 50 give |75/50| = 1.5. With the same PS
            // and ED, S/D is 4.0 and RI is 0.75.
            String pulsatility = meanVelocity != 0.0F ? "" + Math.round(Math.abs((peakSystolic - endDiastolic) / meanVelocity) * 100.0F) / 100.0F : "--";
            int id = this.appContext.getResources().getIdentifier("human_pw_sd_ps", "string", this.appContext.getPackageName());
            canvas.drawText(this.appContext.getResources().getString(id) + ": " + Math.round(peakSystolic * 100.0F) / 100.0F + "cm/s", this.hitArea.x + this.markSize / 2.0F, this.hitArea.y + this.lineOffset * 1.0F, textPaint);
            id = this.appContext.getResources().getIdentifier("human_pw_sd_ed", "string", this.appContext.getPackageName());
            canvas.drawText(this.appContext.getResources().getString(id) + ": " + Math.round(endDiastolic * 100.0F) / 100.0F + "cm/s", this.hitArea.x + this.markSize / 2.0F, this.hitArea.y + this.lineOffset * 2.0F, textPaint);
            id = this.appContext.getResources().getIdentifier("human_pw_sd", "string", this.appContext.getPackageName());
            // S/D and RI divide by ED and PS. A cursor lying on the baseline makes the text show
            // "--", as for PI.
            canvas.drawText(this.appContext.getResources().getString(id) + ": " + (endDiastolic != 0.0F ? "" + Math.round(Math.abs(peakSystolic / endDiastolic) * 100.0F) / 100.0F : "--"), this.hitArea.x + this.markSize / 2.0F, this.hitArea.y + this.lineOffset * 3.0F, textPaint);
            id = this.appContext.getResources().getIdentifier("human_pw_ri", "string", this.appContext.getPackageName());
            canvas.drawText(this.appContext.getResources().getString(id) + ": " + (peakSystolic != 0.0F ? "" + Math.round(Math.abs((peakSystolic - endDiastolic) / peakSystolic) * 100.0F) / 100.0F : "--"), this.hitArea.x + this.markSize / 2.0F, this.hitArea.y + this.lineOffset * 4.0F, textPaint);
            id = this.appContext.getResources().getIdentifier("human_pw_pi", "string", this.appContext.getPackageName());
            canvas.drawText(this.appContext.getResources().getString(id) + ": " + pulsatility, this.hitArea.x + this.markSize / 2.0F, this.hitArea.y + this.lineOffset * 5.0F, textPaint);
        }
    }

    @Override
    public boolean isResizable()
    {
        // Always true for this item.
        return true;
    }

    @Override
    public void onBitmapChanged(Bitmap bitmap1, Bitmap bitmap2)
    {
        super.onBitmapChanged(bitmap1, bitmap2);
    }

    @Override
    public void update()
    {
        this.selectedHandle = null;
        this.selected = false;
    }

    @Override
    public void draw(Canvas canvas)
    {
        super.draw(canvas);
        // Handles are placed only once, while startHandle is still null; endHandle is set together
        // with it.
        if (this.startHandle == null) {
            if ((this.markerIndices == null) || (this.spectrumData == null))
            {
                // Without marker data both cursors sit at the centre, at 75% and 95% of the
                // height.
                this.startHandle = new MeasureItem.Handle(USMarkView.viewWidth / 2.0F, USMarkView.viewHeight * 0.75F, this.markStyle);
                this.endHandle = new MeasureItem.Handle(USMarkView.viewWidth / 2.0F, USMarkView.viewHeight * 0.95F, this.markStyle);
            }
            else
            {
                // place the cursors on the marked samples of the spectrum
                float traceWidth = USMarkView.viewWidth - 160.0F;
                float traceHeight = USMarkView.viewHeight * 0.3F;
                // The trace spans viewWidth minus 160 px. For example, viewWidth 960 and 1600
                // samples give xScale 0.5, so marker index 400 lands at x 200; value 64 with
                // viewHeight 1000 gives y 64 × 300/128 = 150, plus the 700 px trace top.
                float xScale = traceWidth / this.spectrumData.length;
                float yScale = traceHeight / 128.0F;
                PointF startPoint = new PointF(this.markerIndices[0] * xScale, this.spectrumData[this.markerIndices[0]] * yScale);
                PointF endPoint = new PointF(this.markerIndices[1] * xScale, this.spectrumData[this.markerIndices[1]] * yScale);
                this.startHandle = new MeasureItem.Handle(startPoint.x, startPoint.y + USMarkView.viewHeight * 0.7F, getMarkStyle());
                this.endHandle = new MeasureItem.Handle(endPoint.x, endPoint.y + USMarkView.viewHeight * 0.7F, getMarkStyle());
            }
        }
        // drawSpectrum must come before drawResults because it creates the peak markers used for
        // the mean velocity. It also clears the dash effect left on the shared paint by
        // drawCursors.
        drawCursors(canvas);
        drawSpectrum(canvas);
        drawResults(canvas);
    }

    @Override
    public GraphicItem hitTest(PointF point)
    {
        // handles are tested before the label area
        if ((this.endHandle == null) || ((this.selectedHandle = this.endHandle.findHandle(point)) == null))
        {
            // As with the end handle above, a hit stores the grabbed handle in selectedHandle. The
            // peak markers are never tested, so they cannot be grabbed.
            if ((this.startHandle == null) || ((this.selectedHandle = this.startHandle.findHandle(point)) == null))
            {
                // Only when neither cursor is hit does the label area decide, selecting the whole
                // item with no handle.
                if (super.hitTest2(point))
                {
                    this.selected = true;
                    return this;
                }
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

    /** Shoelace area of the polygon given by the points in order. */
    public float computeArea(List<PointF> points)
    {
        // Fewer than three points enclose no area.
        if (points.size() < 3) {
            return 0.0F;
        }
        int last = points.size() - 1;
        int i = 0;
        float forward = 0.0F;
        float backward = 0.0F;
        // Sums cross products of consecutive pairs only, so the caller closes the polygon by
        // repeating the first point at the end. Example: (0,0),(1,0),(1,1),(0,1),(0,0) gives
        // forward 2 and backward 0, so the area is 1.
        while (i < last)
        {
            PointF current = points.get(i);
            i++;
            PointF next = points.get(i);
            forward += current.x * next.y;
            backward += current.y * next.x;
        }
        float area = (float) ((forward - backward) / 2.0);
        // The absolute value makes the result independent of the order in which the points wind.
        return area < 0.0F ? -area : area;
    }

    public float getDistance()
    {
        if ((this.startHandle != null) && (this.endHandle != null))
        {
            float dx = this.startHandle.x - this.endHandle.x;
            float dy = this.startHandle.y - this.endHandle.y;
            // Straight-line handle distance in view pixels, converted by ratio.
            return (float) Math.sqrt(dx * dx + dy * dy) * this.ratio;
        }
        return 0.0F;
    }

    /**
     * Mean height of the spectrum between the peak markers, in the same units as PS and ED. The
     * area under the curve is converted to px², divided by the marker gap in px, and multiplied by
     * ratio. For example, a 100 px wide, 50 px high region gives 5000 / 100 = 50 px times ratio.
     */
    public float getTimeAveragedVelocity(Canvas canvas)
    {
        if ((this.peakStart != null) && (this.peakEnd != null) && (this.spectrumData != null))
        {
            float sampleCount = this.spectrumData.length;
            float traceWidth = USMarkView.viewWidth - 160;
            float traceHeight = USMarkView.viewHeight * 0.3F;
            // Both scales here convert view pixels to samples and values, the inverse of those in
            // drawSpectrum.
            float xScale = sampleCount / traceWidth;
            float yScale = 128.0F / traceHeight;
            int upper = (int) (this.peakStart.x * xScale);
            int lower = (int) (this.peakEnd.x * xScale);
            // Orders the two indices so the loops below run from left to right whichever marker is
            // further left.
            if (upper <= lower)
            {
                int swap = lower;
                lower = upper;
                upper = swap;
            }
            // Keeps the loop below within the array when a marker lies past the last sample.
            if (upper > this.spectrumData.length) {
                upper = this.spectrumData.length;
            }
            // outline: spectrum between the markers, then back along the baseline
            List<PointF> outline = new ArrayList<>();
            for (int i = lower; i < upper; i++)
            {
                float value = this.spectrumData[i];
                outline.add(new PointF(i, value));
            }
            // The baseline in sample units is lineWidth quarters of the 128 range, the same level
            // drawSpectrum uses. The full value 128 is held at 127.
            int baseline = this.lineWidth * 32;
            if (baseline == 128) {
                baseline = 127;
            }
            // Walks back along the baseline from the last included sample to lower, closing the
            // region under the curve.
            upper--;
            for (; upper >= lower; upper--) {
                outline.add(new PointF(upper, baseline));
            }
            // Repeats the first outline point so computeArea counts the closing edge.
            outline.add(new PointF(lower, this.spectrumData[lower]));
            // Dividing by xScale and yScale converts sample-by-value area into px². The two
            // offsetRatio factors cancel, leaving area / gap in px × ratio.
            return computeArea(outline) / this.offsetRatio * this.ratio / xScale / yScale / (Math.abs(this.peakEnd.x - this.peakStart.x) / this.offsetRatio);
        }
        return 0.0F;
    }

    @Override
    public void addPoint(PointF point)
    {
        // Once draw has run, both handles already exist, so these taps have no effect.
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

    /**
     * Sets up the shared paint as a dashed stroke. The grabbed cursor also gets a horizontal guide
     * across the trace width.
     */
    public final void drawCursors(Canvas canvas)
    {
        this.paint.setStrokeWidth(2.0F);
        this.paint.setColor(-1);
        this.paint.setStyle(Paint.Style.STROKE);
        DashPathEffect dashEffect = new DashPathEffect(new float[]{10.0f, 10.0f, 10.0f, 10.0f}, 2.0f);
        this.paint.setPathEffect(dashEffect);
        Path path;
        if (this.startHandle != null)
        {
            // Only a grabbed handle gets a guide, drawn in the highlight colour; an unselected one
            // shows just its handle.
            if (this.selectedHandle == this.startHandle)
            {
                this.paint.setColor(-16711936);
                path = new Path();
                path.moveTo(0.0F, this.startHandle.y);
                path.lineTo(USMarkView.viewWidth - 140, this.startHandle.y);
                canvas.drawPath(path, this.paint);
            }
            if (this.endHandle != null) {
                if (this.selectedHandle == this.endHandle)
                {
                    this.paint.setColor(-16711936);
                    path = new Path();
                    path.moveTo(0.0F, this.endHandle.y);
                    path.lineTo(USMarkView.viewWidth - 140, this.endHandle.y);
                    canvas.drawPath(path, this.paint);
                }
                else
                {
                    this.paint.setColor(-1);
                }
            }
        }
        if (this.startHandle != null) {
            this.startHandle.drawHandle(canvas, this.startHandle == this.selectedHandle);
        }
        if (this.endHandle != null) {
            this.endHandle.drawHandle(canvas, this.endHandle == this.selectedHandle);
        }
    }

    /**
     * Draws the spectrum twice, scaled into the band from 70% of the height to the bottom, and
     * rebuilds the peak markers at envelopeData [0] and [2]. Every eighth sample is plotted.
     */
    public final void drawSpectrum(Canvas canvas)
    {
        this.paint.setStrokeWidth(2.0F);
        this.paint.setColor(-1);
        this.paint.setStyle(Paint.Style.STROKE);
        // Removes the dash left by drawCursors so the traces are solid.
        this.paint.setPathEffect(null);
        if ((this.spectrumData != null) && (this.envelopeData != null))
        {
            float sampleCount = this.spectrumData.length;
            float traceWidth = USMarkView.viewWidth - 160;
            int viewHeight = USMarkView.viewHeight;
            float xScale = traceWidth / sampleCount;
            float yScale = viewHeight * 0.3F / 128.0F;
            // Markers sit at mid-band, 85% of the view height.
            float markerY = viewHeight * 0.7F + viewHeight * 0.3F / 2.0F;
            this.peakStart = new MeasureItem.Handle(this.envelopeData[0] * xScale, markerY, this.markStyle);
            this.peakEnd = new MeasureItem.Handle(this.envelopeData[2] * xScale, markerY, this.markStyle);
            this.paint.setColor(Color.parseColor("#009966"));
            this.paint.setStyle(Paint.Style.STROKE);
            Path path = new Path();
            float top = USMarkView.viewHeight * 0.7F;
            path.moveTo(0.0F, this.spectrumData[0] * yScale + top);
            for (int i = 1; i < this.spectrumData.length; i += 8)
            {
                float x = i * xScale;
                float y = this.spectrumData[i] * yScale + top;
                // Each plotted sample is compared with the samples four positions either side; at
                // the array ends the sample itself stands in.
                float before = (i - 4 > 0) ? this.spectrumData[i - 4] * yScale + top : y;
                float after = (i + 4 < this.spectrumData.length) ? this.spectrumData[i + 4] * yScale + top : y;
                // skip spikes and points outside the view
                if (!(Math.abs(before - y) > 60.0F) && !(Math.abs(after - y) > 60.0F) && !(y <= 0.0F)) {
                    path.lineTo(x, y);
                }
            }
            canvas.drawPath(path, this.paint);
            path.reset();
            // second trace, drawn compressed toward the baseline
            float baseline = this.lineWidth / 4.0F * (USMarkView.viewHeight * 0.3F);
            path.moveTo(0.0F, (this.spectrumData[0] * yScale - baseline) * 0.58F + baseline + top);
            for (int i = 1; i < this.spectrumData.length; i += 8)
            {
                float x = i * xScale;
                // Pulls each point toward the baseline by 0.58. With lineWidth 2 and a 300 px band
                // the baseline is 150, so a value at 50 px maps to (50 − 150) × 0.58 + 150 = 92,
                // before the trace top is added.
                float y = (this.spectrumData[i] * yScale - baseline) * 0.58F + baseline + top;
                float before = (i - 4 > 0) ? (this.spectrumData[i - 4] * yScale - baseline) * 0.58F + baseline + top : y;
                float after = (i + 4 < this.spectrumData.length) ? (this.spectrumData[i + 4] * yScale - baseline) * 0.58F + baseline + top : y;
                if (!(Math.abs(before - y) > 60.0F) && !(Math.abs(after - y) > 60.0F) && !(y <= 0.0F)) {
                    path.lineTo(x, y);
                }
            }
            this.paint.setColor(-65536);
            canvas.drawPath(path, this.paint);
        }
        // Vertical marker lines span the trace band; a grabbed marker also gets a horizontal
        // guide.
        if (this.peakStart != null)
        {
            this.paint.setColor(Color.parseColor("#CCCC66"));
            if (this.selectedHandle == this.peakStart)
            {
                this.paint.setColor(Color.parseColor("#009966"));
                Path selectedPath = new Path();
                selectedPath.moveTo(0.0F, this.peakStart.y);
                selectedPath.lineTo(USMarkView.viewWidth - 140, this.peakStart.y);
                canvas.drawPath(selectedPath, this.paint);
            }
            Path startPath = new Path();
            startPath.moveTo(this.peakStart.x, USMarkView.viewHeight * 0.7F);
            startPath.lineTo(this.peakStart.x, USMarkView.viewHeight);
            canvas.drawPath(startPath, this.paint);
            if (this.peakEnd != null)
            {
                if (this.selectedHandle == this.peakEnd)
                {
                    this.paint.setColor(Color.parseColor("#009966"));
                    Path selectedPath = new Path();
                    selectedPath.moveTo(0.0F, this.peakEnd.y);
                    selectedPath.lineTo(USMarkView.viewWidth - 140, this.peakEnd.y);
                    canvas.drawPath(selectedPath, this.paint);
                }
                else
                {
                    this.paint.setColor(Color.parseColor("#CCCC66"));
                }
                Path endPath = new Path();
                endPath.moveTo(this.peakEnd.x, USMarkView.viewHeight * 0.7F);
                endPath.lineTo(this.peakEnd.x, USMarkView.viewHeight);
                canvas.drawPath(endPath, this.paint);
            }
        }
    }

    @Override
    public int getLineCount()
    {
        return 5;
    }

    public void setSpectrumData(int[] data)
    {
        // Keeps the caller's array itself, so later changes to it show on the next draw.
        this.spectrumData = data;
    }

    public void setEnvelopeData(int[] data)
    {
        this.envelopeData = data;
    }

    public void setMarkerIndices(int[] indices)
    {
        this.markerIndices = indices;
    }

    /** The spectrum curve built from the PW samples. */
    public void setCurve(int[] curve)
    {
        // Alias for setSpectrumData.
        setSpectrumData(curve);
    }

    /** Peak indices of one cycle; [0] and [2] bound the mean-velocity interval. */
    public void setPeak(int[] peak)
    {
        setEnvelopeData(peak);
    }

    /** Sample indices of the systolic [0] and diastolic [1] points. */
    public void setSd(int[] sd)
    {
        setMarkerIndices(sd);
    }

    @Override
    public MeasureItem.Handle getSelectedHandle()
    {
        return this.selectedHandle;
    }
}
