/*
 * Measures two hand-drawn outlines on the image and labels each one's area plus the difference
 * between them. Points added through addPoint go into the first outline until close() is called
 * once, then into the second outline until close() is called again. draw strokes both outlines as
 * dashed paths. drawAreaLabel estimates each area with computeArea by sampling a grid over the
 * view. selected3 is set by hitTest, cleared by update, and controls the highlight box behind the
 * label.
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
import android.graphics.RectF;
import android.graphics.Region;

import com.mimero.measurekit.USMarkView;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 自由选取(双面积，面积差比)
 */
public class AreaMeasure2 extends AreaMeasureTool implements Serializable {
    public PointF point;
    public ArrayList<PointF> secondPoints = new ArrayList<>();
    public Handle handle2 = null;
    //选中状态
    public boolean selected3 = false;
    //是否绘制完成
    public boolean secondClosed = false;

    @Override
    public boolean isSelected() {
        return selected3;
    }

    @Override
    public boolean isDashed() {
        return true;
    }

    @Override
    public void onBitmapChanged(Bitmap bitmapOld, Bitmap bitmapNew) {
        super.onBitmapChanged(bitmapOld, bitmapNew);
    }

    @Override
    public void setScale2(float distance) {
        super.setScale2(distance);
    }

    @Override
    public void update() {
        // Clears only the selection highlight; the outlines and their closed flags are kept.
        selected3 = false;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        Paint paint = new Paint();
        paint.setStrokeWidth(2);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setPathEffect(new DashPathEffect(new float[]{10, 10, 10, 10}, 2));

        // buildPath never closes a path, so each outline is closed here only once its own flag is
        // set, letting an unfinished outline show as an open polyline.
        Path path = buildPath(points);
        if (path != null) {
            if (closed) {
                path.close();
            }
            canvas.drawPath(path, paint);
            drawAreaLabel(canvas);
        }

        Path path2 = buildPath(secondPoints);
        if (path2 != null) {
            if (secondClosed) {
                path2.close();
            }
            canvas.drawPath(path2, paint);
            // The label is drawn at the same hitArea position after each outline, so it always
            // shows both areas computed from the current point lists.
            drawAreaLabel(canvas);
        }
    }

    @Override
    public GraphicItem hitTest(PointF handle) {
        if (super.hitTest2(handle)) {
            selected3 = true;
            return this;
        } else {
            selected3 = false;
            return null;
        }
    }

    @Override
    public boolean isComplete() {
        return points.size() > 0 && secondPoints.size() > 0 && closed && secondClosed;
    }

    @Override
    public void close() {
        // The first call closes the first outline; any later call also closes the second, because
        // closed is already true by then.
        if (closed) {
            secondClosed = true;
        }
        closed = true;
    }

    @Override
    public void drawAreaLabel(Canvas canvas) {
        if (selected3) {
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            // The colour is semi-transparent green (alpha 0x70).
            paint.setColor(0x7000FF00);
            canvas.drawRect(hitArea.x, hitArea.y, hitArea.x + hitArea.width, hitArea.y + hitArea.height, paint);
        }
        //绘制标签
        Bitmap bitmap = USMarkView.getBitmap(markStyle, false);
        float w0 = bitmap.getWidth();
        float h0 = bitmap.getHeight();
        Matrix matrix = new Matrix();
        // The label icon is scaled to half of markSize in each direction, whatever the source
        // bitmap's size.
        matrix.setScale(markSize / w0 / 2, markSize / h0 / 2);
        Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, (int) w0, (int) h0, matrix, true);
        canvas.drawBitmap(scaledBitmap, hitArea.x, hitArea.y, null);
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(2);
        paint.setTextSize(baseTextSize);
        float area = computeArea(canvas, points);
        float area2 = computeArea(canvas, secondPoints);
        // Rounds to two decimals: 1.234 becomes 123.4, rounds to 123, then gives 1.23.
        String text = "" + (Math.round((area) * 100) / 100.0f);
        String label_area1 = appContext.getResources().getString(appContext.getResources().getIdentifier("human_area1", "string", appContext.getPackageName()));
        canvas.drawText(label_area1 + "1: " + text + "cm\u00B2", hitArea.x + markSize / 2, hitArea.y + lineOffset, paint);
        String text2 = "" + (Math.round((area2) * 100) / 100.0f);
        canvas.drawText(label_area1 + "2: " + text2 + "cm\u00B2", hitArea.x + markSize / 2, hitArea.y + lineOffset * 2, paint);
        //绘制面积变异x
        float x = area > area2 ? (area - area2) / area : (area2 == 0 ? 0 : (area2 - area) / area2);
        String label_area_ratio = appContext.getResources().getString(appContext.getResources().getIdentifier("human_area_ratio", "string", appContext.getPackageName()));
        text2 = "" + String.format("%.1f", x * 100) + "%";
        canvas.drawText(label_area_ratio + ": " + text2, hitArea.x + markSize / 2, hitArea.y + lineOffset * 3, paint);
    }

    @Override
    public void addPoint(PointF p) {
        // Points go to the first list until it is closed, then to the second; once both are
        // closed, further points are dropped.
        if (closed) {
            if (!secondClosed) {
                secondPoints.add(p);
            }
        } else {
            points.add(p);
        }
    }

    @Override
    public boolean isClosed() {
        //两个曲线都闭合才算真正闭合
        return closed && secondClosed;
    }

    @Override
    public int getLineCount() {
        // Matches the three text rows drawn in drawAreaLabel: area 1, area 2 and the ratio.
        return 3;
    }

    public float computeArea(Canvas canvas, ArrayList<PointF> list) {
        Path path = buildPath(list);
        if (path == null) {
            return 0;
        }
        RectF r = new RectF();
        path.computeBounds(r, true);
        Region region = new Region();
        // The region is clipped to the path's integer bounds. Contains then reports points inside
        // the filled shape, so an outline that was never closed still encloses an area.
        region.setPath(path, new Region((int) r.left, (int) r.top, (int) r.right, (int) r.bottom));
        int pixelCount = 0;
        // Only every tenth pixel in each direction is tested, so each hit stands for a 10 by 10
        // pixel block.
        for (int i = 0; i < USMarkView.viewWidth / 10; i++) {
            for (int j = 0; j < USMarkView.viewHeight / 10; j++) {
                if (region.contains(i * 10, j * 10)) {
                    pixelCount = pixelCount + 1;
                }
            }
        }
        if (pixelCount == 0) {
            return 0;
        }
        // This equals pixelCount times scale2 squared: 100 px² per sample times scale2² (mm² per
        // px²), divided by 100 to give cm². For example, 50 hits at scale2 0.2 give 50 × 0.04 =
        // 2.0 cm².
        float area = 100 * pixelCount * scale2 * scale2 / 100.0f;
        return area;
    }
    //构造路径

    /**
     * 根据点数组生成连接路径
     */
    public Path buildPath(ArrayList<PointF> list) {
        // Returns null for an empty list, and callers treat that as nothing to draw or an area of
        // 0.
        if (list.size() <= 0) {
            return null;
        }
        Path path = new Path();
        path.moveTo(list.get(0).x, list.get(0).y);
        for (int i = 1; i < list.size(); i++) {
            path.lineTo(list.get(i).x, list.get(i).y);
        }
        return path;
    }

    @Override
    public HitBox getHitArea() {
        return super.getHitArea();
    }
}
