package app.measure;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PointF;

import java.io.Serializable;

/**
 * The automatic PW trace: the spectrum tool whose curve, peaks and systolic/diastolic handles the
 * PW viewer computes on freeze, plus the vessel segment found on the image (startPoint to
 * endPoint). Dragging an end of the segment reports the vessel's new angle to the listener.
 */
public class CurveMeasure
        extends SpectrumVelocityTool
implements Serializable
{
    public interface AngleListener
    {
        /** The vessel's angle in degrees, of the segment from startPoint to endPoint. */
        void onAngleChanged(float angle);
    }

    public MeasureItem.Handle startPoint;
    public MeasureItem.Handle endPoint;
    public AngleListener angleListener;

    public void setAngleListener(AngleListener listener)
    {
        this.angleListener = listener;
    }

    /** Peak indices of one cycle; [0] and [2] bound the mean-velocity interval. */
    public void setCurveData(int[] peak)
    {
        setEnvelopeData(peak);
    }

    /** The spectrum curve, recomputed on each frozen frame. */
    public void updateCurve(int[] curve)
    {
        setSpectrumData(curve);
    }

    public float getAngle()
    {
        return (float) Math.toDegrees(Math.atan2(this.endPoint.y - this.startPoint.y, this.endPoint.x - this.startPoint.x));
    }

    @Override
    public boolean isMovable()
    {
        return true;
    }

    @Override
    public void draw(Canvas canvas)
    {
        super.draw(canvas);
        if ((this.startPoint != null) && (this.endPoint != null))
        {
            Paint linePaint = new Paint();
            linePaint.setStrokeWidth(2.0F);
            linePaint.setColor(Color.YELLOW);
            linePaint.setStyle(Paint.Style.STROKE);
            linePaint.setPathEffect(new DashPathEffect(new float[]{10.0f, 10.0f}, 0.0f));
            canvas.drawLine(this.startPoint.x, this.startPoint.y, this.endPoint.x, this.endPoint.y, linePaint);
            this.startPoint.drawHandle(canvas, this.startPoint == this.selectedHandle);
            this.endPoint.drawHandle(canvas, this.endPoint == this.selectedHandle);
        }
    }

    @Override
    public GraphicItem hitTest(PointF point)
    {
        // the vessel ends are tested before the spectrum cursors
        if ((this.endPoint != null) && ((this.selectedHandle = this.endPoint.findHandle(point)) != null)) {
            return this;
        }
        if ((this.startPoint != null) && ((this.selectedHandle = this.startPoint.findHandle(point)) != null)) {
            return this;
        }
        return super.hitTest(point);
    }

    @Override
    public void setHandlePosition(float x, float y)
    {
        super.setHandlePosition(x, y);
        if ((this.angleListener != null) && (this.startPoint != null) && (this.endPoint != null)
                && ((this.selectedHandle == this.startPoint) || (this.selectedHandle == this.endPoint))) {
            this.angleListener.onAngleChanged(getAngle());
        }
    }
}
