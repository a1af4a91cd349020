package com.calnozo.wirelessusg4.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import app.dsc.BData;
import app.dsc.Message2;
import app.dsc.ScanView;
import app.model.ReportBundle;
import app.wifi.stream.BitmapDecoder;

import com.calnozo.wirelessusg4.AppConfig;

/**
 * The image of a viewer: the B image of the frame last given, converted to this view's size by the
 * scan (updateResult; render, renderFrame, renderTo and applyFrame are its other names), with the
 * frame's colour or power image over it and the PW spectrum below it (compose), mirrored left to
 * right and turned upside down as asked.
 */
public class USImageView extends ImageView {
    /** The lung B-line overlay; presets of other body parts switch it off. */
    public static boolean enableBLine = true;

    public Bitmap currentBitmap;
    public Paint BP = new Paint(Paint.ANTI_ALIAS_FLAG);
    public Path linePath = new Path();
    public boolean mirrored;
    public boolean flipped;
    public float dynamicRange;
    public boolean showSize;
    public boolean touching;
    public boolean holdState;
    public int mode;
    /** How far the image was dragged, in pixels. */
    public int panX;
    public int panY;

    public USImageView(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_XY);
    }

    public USImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_XY);
    }

    public USImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setScaleType(ScaleType.FIT_XY);
    }

    public static void setEnableBLine(boolean enable) {
        enableBLine = enable;
    }

    /**
     * Converts the bundle's frame with the scan (sized to this view by the caller) and shows it.
     * Nothing changes while the frame has no B lines to convert.
     */
    public void updateResult(ReportBundle bundle, ScanView scanView, boolean mirrored, boolean flipped) {
        Message2 frame = bundle.header;
        Bitmap image = scanView.renderBModeWith(frame, flipped);
        if (image == null) {
            return;
        }
        int bHeight = image.getHeight();
        this.flipped = flipped;
        image = compose(bundle, scanView, image);
        if (mirrored) {
            Matrix m = new Matrix();
            m.setScale(-1, 1);
            Bitmap top = Bitmap.createBitmap(image, 0, 0, image.getWidth(), bHeight, m, false);
            if (bHeight < image.getHeight()) {
                Paint src = new Paint();
                src.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
                new Canvas(image).drawBitmap(top, 0, 0, src);
            } else {
                image = top;
            }
        }
        scanView.shown = image;
        BData bData = (BData) frame.data.get("b_data");
        updateImage(image, bData == null ? 0 : bData.dynamicRange, mirrored, flipped);
    }

    /**
     * Over the B image, the frame's colour or power image (centred: a steered box's image is wider);
     * below it, when the scan was sized shorter than this view (the PW viewers), the PW spectrum
     * display the bundle carries, its right 160 px left for the velocity scale.
     */
    public Bitmap compose(ReportBundle bundle, ScanView scanView, Bitmap image) {
        Message2 frame = bundle.header;
        Bitmap flow = frame.data.get("color_data") != null ? scanView.renderColor(frame)
                : frame.data.get("power_data") != null ? scanView.renderProcessedPower(frame) : null;
        boolean spectrum = bundle.payload != null && frame.data.get("pw_data") != null && image.getHeight() < getHeight();
        if (flow == null && !spectrum) {
            return image;
        }
        Bitmap out = Bitmap.createBitmap(image.getWidth(), spectrum ? getHeight() : image.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        canvas.drawBitmap(image, 0, 0, null);
        if (flow != null) {
            float top = 0;
            if (flipped) {
                Matrix fm = new Matrix();
                fm.setScale(1, -1);
                flow = Bitmap.createBitmap(flow, 0, 0, flow.getWidth(), flow.getHeight(), fm, false);
                top = image.getHeight() - flow.getHeight();
            }
            canvas.drawBitmap(flow, (image.getWidth() - flow.getWidth()) / 2f, top, null);
        }
        if (spectrum) {
            Bitmap strip = BitmapDecoder.decode(bundle.payload, AppConfig.getBaselinePosition());
            canvas.drawBitmap(strip, null, new RectF(0, image.getHeight(), Math.max(1, image.getWidth() - 160), getHeight()), null);
        }
        return out;
    }

    public void render(ReportBundle bundle, ScanView scanView, boolean mirrored, boolean flipped) {
        updateResult(bundle, scanView, mirrored, flipped);
    }

    public void renderFrame(ReportBundle bundle, ScanView scanView, boolean mirrored, boolean flipped) {
        updateResult(bundle, scanView, mirrored, flipped);
    }

    public void renderTo(ReportBundle bundle, ScanView scanView, boolean mirrored, boolean flipped) {
        updateResult(bundle, scanView, mirrored, flipped);
    }

    public void applyFrame(ReportBundle bundle, ScanView scanView, boolean mirrored, boolean flipped) {
        updateResult(bundle, scanView, mirrored, flipped);
    }

    public void updateImage(Bitmap image, float dynamicRange, boolean mirrored, boolean flipped) {
        currentBitmap = image;
        this.dynamicRange = dynamicRange;
        this.mirrored = mirrored;
        this.flipped = flipped;
        setImageBitmap(image);
    }

    public void setShowSize(boolean showSize) {
        this.showSize = showSize;
        invalidate();
    }

    public void setTouching(boolean touching) {
        this.touching = touching;
    }

    public void setHoldState(boolean hold) {
        holdState = hold;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Adds a drag of dx, dy pixels (the colour box's, for the colour viewers to draw).
     */
    public void pan(int dx, int dy, boolean refresh) {
        panX += dx;
        panY += dy;
        if (refresh) {
            invalidate();
        }
    }

    public void panBy(int dx, int dy, boolean refresh) {
        pan(dx, dy, refresh);
    }
}
