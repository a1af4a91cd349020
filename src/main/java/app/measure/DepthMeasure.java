/*
 * Measures vertical depth as the distance between two horizontal lines spanning the view, topLine
 * and bottomLine, each held as a Handle. The lines are placed by the first two addPoint calls, or
 * get default positions on the first draw. hitTest picks the line nearest the touch as
 * selectedHandle. setHandlePosition moves that line, and in constrained mode it keeps the bottom
 * line more than 2 mm below the top line. getDepthMm converts the pixel gap to millimetres through
 * scale2, and drawDepthLabel prints it.
 */
package app.measure;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import com.mimero.measurekit.USMarkView;

/**
 * 深度测量
 */
public class DepthMeasure extends MeasureItem {
    //约束模式
    public boolean constrained;
    //顶线
    public Handle topLine = null;
    //底线
    public Handle bottomLine = null;
    /**
     * Set when the bottom line has been snapped back under the top line after a drag to y <= 0;
     * the bottom line is then drawn red.
     */
    public boolean bottomInverted = false;

    @Override
    public boolean isNumeric() {
        return true;
    }

    @Override
    public void onDetach() {
        // Moves the bottom line up by 0.1 mm (0.1 / scale2 pixels), but only if the gap would
        // still exceed 2 mm. Both nudges assume topLine exists whenever bottomLine does, which
        // holds because addPoint and draw always create the top line first.
        if (bottomLine != null && (bottomLine.y - 0.1f / scale2 - topLine.y) * scale2 > 2) {
            bottomLine.y -= 0.1f / scale2;
        }
    }

    @Override
    public void onAttach() {
        if (bottomLine != null && (bottomLine.y + 0.1f / scale2 - topLine.y) * scale2 > 2) {
            bottomLine.y += 0.1f / scale2;
        }
    }

    @Override
    public void onBitmapChanged(Bitmap bitmapOld, Bitmap bitmapNew) {
        super.onBitmapChanged(bitmapOld, bitmapNew);
    }

    @Override
    public void update() {
        selectedHandle = null;
        selected = false;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        if (topLine == null) {
            // Default lines are stacked by slot: with viewHeight 900 and slot 0, the top line sits
            // at y = 100 and the bottom line at y = 190, one tenth of the view height lower.
            topLine = new Handle(USMarkView.viewWidth / 2.0f, USMarkView.viewHeight * (this.slot + 1) / 9.0f, markStyle);
        }
        if (bottomLine == null) {
            bottomLine = new Handle(USMarkView.viewWidth / 2.0f, (USMarkView.viewHeight * (this.slot + 1) / 9.0f) + USMarkView.viewHeight / 10.0f, markStyle);
        }
        //选中高亮矩形
        if (this.selected) {
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0x7000FF00);
            canvas.drawRect(hitArea.x, hitArea.y, hitArea.x + hitArea.width, hitArea.y + hitArea.height, paint);
        }
        //绘制主体虚线
        Paint paint = new Paint();
        paint.setStrokeWidth(2);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setPathEffect(new DashPathEffect(new float[]{5, 15, 5, 15}, 2));
        if (topLine != null) {
            if (selectedHandle == topLine) {
                paint.setColor(Color.parseColor("#009966"));
            } else {
                paint.setColor(Color.WHITE);
            }
            Path path = new Path();
            path.moveTo(0, topLine.y);
            path.lineTo(USMarkView.viewWidth, topLine.y);
            canvas.drawPath(path, paint);

            if (bottomLine != null) {
                if (selectedHandle == bottomLine) {
                    paint.setColor(Color.parseColor("#009966"));
                } else {
                    paint.setColor(Color.WHITE);
                }
                // The red inverted colour overrides the selection colour.
                if (bottomInverted) {
                    paint.setColor(Color.RED);
                }
                path = new Path();
                path.moveTo(0, bottomLine.y);
                path.lineTo(USMarkView.viewWidth, bottomLine.y);
                canvas.drawPath(path, paint);
            }
        }

        drawDepthLabel(canvas);
    }

    private void drawDepthLabel(Canvas canvas) {
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(2);
        paint.setTextSize(baseTextSize);
        paint.setPathEffect(new DashPathEffect(new float[]{5, 15, 5, 15}, 2));
        //绘制移动空间线
        int unit_width = (int) (dpUnit * 10);
        // A short dashed diagonal, ten dp units long, is drawn from the label corner.
        canvas.drawLine(hitArea.x, hitArea.y, hitArea.x + unit_width, hitArea.y + unit_width, paint);
        //绘制标签
        String label_area = appContext.getResources().getString(appContext.getResources().getIdentifier("human_depth", "string", appContext.getPackageName()));
        if (topLine != null && bottomLine != null) {
            float depth = getDepthMm();
            canvas.drawText(label_area + ": " + (Math.round((depth) * 10) / 10.0f) + "mm", hitArea.x + markSize / 2, hitArea.y + lineOffset, paint);
        } else {
            canvas.drawText(label_area + ": --mm", hitArea.x + markSize / 2, hitArea.y + lineOffset, paint);
        }

    }

    @Override
    public GraphicItem hitTest(PointF p) {
        if (bottomLine != null) {
            // The bottom line is tested first, so when both lines are within minSpacing of the
            // touch, the bottom line wins.
            if (Math.abs(p.y - bottomLine.y) < minSpacing) {
                selectedHandle = bottomLine;
            }
            // A handle still selected from an earlier hit also returns this item, until update
            // clears selectedHandle.
            if (selectedHandle != null) {
                return this;
            }
        }
        if (topLine != null) {
            if (Math.abs(p.y - topLine.y) < minSpacing) {
                selectedHandle = topLine;
            }
            //选中标记
            if (selectedHandle != null) {
                return this;
            }
        }
        // If no line is near the touch, a hit on the label box selects the whole item instead of a
        // handle.
        if (super.hitTest2(p)) {
            selected = true;
            return this;
        } else {
            selectedHandle = null;
            selected = false;
            return null;
        }
    }

    @Override
    public void setHandlePosition(float x, float y) {
        if (constrained) {
            if (selectedHandle != null) {
                // Moves are refused, not clamped, when they would bring the lines within 2 mm. At
                // scale2 0.1 mm per pixel, that means a gap of at least 20 pixels.
                if (selectedHandle == topLine
                        ? (bottomLine == null || (bottomLine.y - y) * scale2 > 2)
                        : (y - topLine.y) * scale2 > 2) {
                    selectedHandle.x = x;
                    selectedHandle.y = y;
                    bottomInverted = false;
                }
            } else if (bottomLine != null) {
                // Dragging to the top edge resets the bottom line to 30 mm (30 / scale2 pixels)
                // below the top line and flags it as inverted.
                if (y <= 0) {
                    bottomInverted = true;
                    bottomLine.x = topLine.x;
                    bottomLine.y = topLine.y + 30 / scale2;
                    return;
                }
                if ((y - topLine.y) * scale2 > 2) {
                    bottomLine.x = x;
                    bottomLine.y = y;
                    bottomInverted = false;
                }
            }
        } else {
            // In unconstrained mode the lines may cross; depth stays positive because getDepthMm
            // takes the absolute difference.
            if (selectedHandle != null) {
                selectedHandle.x = x;
                selectedHandle.y = y;
            }
        }
    }

    @Override
    public Handle getSelectedHandle() {
        return selectedHandle;
    }

    @Override
    public boolean isComplete() {
        return topLine != null && bottomLine != null;
    }

    public float getDepthMm() {
        // Rounds to 0.1 mm by adding 0.5 and truncating: a 47 px gap at 0.137 mm/px gives 6.439
        // mm, which becomes 64.89, then 64, then 6.4. This requires both lines to exist.
        return (int) ((Math.abs(bottomLine.y - topLine.y)) * scale2 * 10 + 0.5f) / 10.0f;
    }

    @Override
    public void addPoint(PointF p) {
        // The first point places the top line and the second places the bottom line; later points
        // are ignored.
        if (topLine == null) {
            topLine = new Handle(p.x, p.y, markStyle);
            selectedHandle = null;
            return;
        }
        if (bottomLine == null) {
            bottomLine = new Handle(p.x, p.y, markStyle);
            selectedHandle = null;
            return;
        }
    }
}
