/*
 * Draws a grid of evenly spaced lines over the scan image, anchored at the image's top-left corner
 * as mapped into view coordinates. loadData reads the shared scan view to map the image corners
 * and take its scale, then requests a redraw. onDraw spaces the lines ten times that scale apart.
 * Nothing is computed while the static isDrawGrid flag is false.
 */
package com.calnozo.wirelessusg4.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import app.dsc.BData;
import app.dsc.Message2;
import app.dsc.ScanView;

import com.calnozo.wirelessusg4.AppResources;
import com.calnozo.wirelessusg4.MyApplication;

public class USGridView extends View {

    /**
     * Taken from the scan view's getOffsetX; grid spacing is ten times this value in view pixels.
     */
    public float scale;
    public PointF originPoint;
    public PointF endPoint;

    public USGridView(Context context) {
        super(context);
    }

    public USGridView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public USGridView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Static, so one switch covers every grid view; while it is false, loadData returns early and
     * the last mapped points stay as they were.
     */
    public static boolean isDrawGrid = false;

    public static void setIsDrawGrid(boolean isDrawGrid) {
        USGridView.isDrawGrid = isDrawGrid;
    }


    // Maps the image's corners to view coordinates and takes the scan view's scale
    public void loadData(Message2 message) {

        if (!isDrawGrid) return;

        GridContext.getInstance();
        // The result of getInstance is discarded; only the static scanView field is read after the
        // call.
        ScanView scanView = GridContext.scanView;
        PointF org = new PointF(0, 0);
        BData bData = (BData) message.data.get("b_data");
        PointF end = new PointF(bData.width - 1, bData.height);
        originPoint = scanView.mapPointBack(org);
        endPoint = scanView.mapPointBack(end);
        scale = scanView.getOffsetX();
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawColor(Color.TRANSPARENT);

        Paint paint = new Paint();
        paint.setStrokeWidth(MyApplication.getDipToPx());
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(getResources().getColor(AppResources.ColorIds.line));

        // Until loadData has run with the grid enabled, both points are null and nothing is drawn.
        // A zero or negative scale would keep the loop conditions true forever, so it is rejected
        // as well.
        if (originPoint == null || endPoint == null) return;
        if (scale <= 0) return;

        float width = endPoint.x - originPoint.x;
        float height = endPoint.y - originPoint.y;

        // 畫橫線
        for (int i = 1; i * (scale * 10) <= height; i++) {

            // Rows start at i = 1, so no row lies on the origin's own y. For example, scale 2 and
            // height 100 give a spacing of 20, with rows at originPoint.y + 20 through + 100.
            Path path = new Path();
            path.moveTo(0, originPoint.y + i * (scale * 10));
            path.lineTo(getWidth(), originPoint.y + i * (scale * 10));
            canvas.drawPath(path, paint);
        }

        // 畫直線
        for (int i = 0; i * (scale * 10) <= width; i++) {
            // Columns start at i = 0, so one column lies on originPoint.x. Rows and columns span
            // the whole view, not only the image rectangle.
            Path path = new Path();
            path.moveTo(originPoint.x + i * (scale * 10), 0);
            path.lineTo(originPoint.x + i * (scale * 10), getHeight());
            canvas.drawPath(path, paint);
        }
    }
}
