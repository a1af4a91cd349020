package com.calnozo.wirelessusg4.view;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;

import app.dsc.Message2;
import app.dsc.ScanView;

/**
 * The scan as the colour viewers and their touch listeners map it (GridContext.imageMapper,
 * BaseViewer.display): sized to the viewer's image (fitView, fitsView), it converts the frame's
 * B, colour and power images and maps the colour box between the scan (line, sample) and the
 * view. Its toImagePoint and mapPoint go from the view to the scan, the other way from
 * ScanView's. The int a caller passes with a point is the frame's depth level, which the
 * conversion already holds.
 */
public class ImageMapper extends ScanView {

    public boolean fitView(int width, int height) {
        return setSize(width, height);
    }

    public boolean fitsView(int width, int height) {
        return setSize(width, height);
    }

    /** Scan point (line, sample) to view pixel. */
    public PointF toViewPoint(PointF point, int zoom) {
        return mapPointBack(point);
    }

    /** View pixel to scan point (line, sample). */
    @Override
    public PointF toImagePoint(PointF point) {
        return toScreenPoint(point);
    }

    @Override
    public PointF mapPoint(PointF point, int zoom) {
        return toScreenPoint(point);
    }

    /** View pixel to scan point on lines steered by angle degrees. */
    public PointF steerPoint(PointF point, int angle) {
        return mapPointTo(point, angle);
    }

    /** The apex of the fan, in view pixels. */
    public PointF getOriginPoint() {
        return getCenter();
    }

    /** View pixels per pixel of the images it converts, which are the view's own size. */
    public float getScaleRatio() {
        return 1;
    }

    /** The colour image of the frame, mirrored left to right if asked; null without colour data. */
    public Bitmap getColorBitmap(Message2 frame, boolean mirrored) {
        Bitmap image = renderColor(frame);
        if (image == null || !mirrored) {
            return image;
        }
        Matrix m = new Matrix();
        m.setScale(-1, 1);
        return Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), m, false);
    }

    public Bitmap getPowerBitmap(Message2 frame) {
        return renderProcessedPower(frame);
    }
}
