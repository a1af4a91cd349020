/*
 * Renders each incoming frame through the shared GridContext.scanConverter, copies a scaled bitmap
 * of it into an overlay image, and shows a color bar with symmetric max and min labels computed
 * from the frame's color data. Panels are cached per screen side in a static map through
 * getViewerForSide. onInflate must run first: it looks up every view the other methods use and
 * attaches a TouchHandler, which reads showSize to choose between resizing the region and panning.
 * onFrame draws nothing until the image view has a nonzero width, so a frame that arrives before
 * layout is only kept in bundle.
 */
package com.calnozo.wirelessusg4.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calnozo.wirelessusg4.AppConfig;
import com.calnozo.wirelessusg4.AppResources;

import app.dsc.BData;
import app.dsc.ColorData;
import app.dsc.Message2;
import app.dsc.PowerData;
import app.measure.MarkLayer;
import app.model.ReportBundle;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Map;

public class ColorScalePanel extends EnhanceViewer {
    public ImageView colorBarView;
    public TextView maxLabel;
    public TextView minLabel;
    /**
     * Panels keyed by "viewer_left" or "viewer_right", filled lazily by getViewerForSide and
     * emptied by clearInstances.
     */
    static public Map<String, ColorScalePanel> instances2;
    /**
     * Read by TouchHandler: when true, a single-finger drag resizes the region symmetrically
     * instead of panning the image.
     */
    public boolean showSize = false;
    public boolean locked = false;
    /**
     * Region bounds in image coordinates, overwritten by updatePointsFromColor or
     * updatePointsFromPower from the frame's data.
     */
    public float boundTop;
    public float boundBottom;
    public float boundLeft;
    public float boundRight;

    /**
     * Returns the cached panel for a side, creating and storing one on first request. Only isLeft
     * true with isFocused false yields "viewer_right"; every other combination gets the
     * "viewer_left" panel, so for example (false, false) and (true, true) return the same object.
     */
    static synchronized public ColorScalePanel getViewerForSide(Activity activity, boolean isLeft, boolean isFocused) {
        if (instances2 == null) {
            instances2 = new HashMap<String, ColorScalePanel>();
        }
        String key = "";
        if (!isLeft) {
            if (isFocused)
                key = "viewer_left";
            else
                key = "viewer_left";
        } else {
            if (isFocused)
                key = "viewer_left";
            else
                key = "viewer_right";
        }
        ColorScalePanel viewer = instances2.get(key);
        if (viewer == null) {
            viewer = new ColorScalePanel(activity);
            instances2.put(key, viewer);
        }

        return viewer;
    }

    /**
     * Lets the next getViewerForSide call build new panels; does nothing if no panel was ever
     * requested.
     */
    static public void clearInstances() {
        if (instances2 != null) {
            instances2.clear();
        }
    }

    public ColorScalePanel(Activity activity) {
        super(activity);
    }

    static public ColorScalePanel instance3;

    /**
     * Only states 0 and 1 change the image view's size display; other states only reach the
     * superclass. Unlike setShowSize, this leaves the showSize field that TouchHandler reads
     * unchanged.
     */
    @Override
    public void onModeChanged(int state) {
        super.onModeChanged(state);
        if (state == 0) {
            imageView.setShowSize(false);
        } else if (state == 1) {
            imageView.setShowSize(true);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void setupTouchListener() {
        this.imageView.setClickable(true);
        this.imageView.setOnTouchListener(new TouchHandler(this));
    }

    @Override
    public void onInflate(Activity activity) {
        this.activity = activity;
        // Inflated without a parent, so root is not attached to any layout by this call.
        this.root = activity.getLayoutInflater().inflate(AppResources.LayoutIds.color_viewer, null);
        this.imageView = this.root.findViewById(AppResources.ViewIds.image_view);
        this.overlayImage = this.root.findViewById(AppResources.ViewIds.overlay_image);
        this.markView = this.root.findViewById(AppResources.ViewIds.mark_view);
        this.colorBarView = this.root.findViewById(AppResources.ViewIds.color_bar);
        this.maxLabel = this.root.findViewById(AppResources.ViewIds.max_label);
        this.minLabel = this.root.findViewById(AppResources.ViewIds.min_label);
        this.toolbarLayout = this.root.findViewById(AppResources.ViewIds.toolbar_layout);
        this.confirmButton = this.root.findViewById(AppResources.ViewIds.confirm_button);
        this.alternateButton = this.root.findViewById(AppResources.ViewIds.alternate_button);
        this.closeEditorButton = this.root.findViewById(AppResources.ViewIds.close_editor_button);
        this.nextButton = this.root.findViewById(AppResources.ViewIds.next_button);
        this.prevButton = this.root.findViewById(AppResources.ViewIds.prev_button);
        this.moveUpButton = this.root.findViewById(AppResources.ViewIds.move_up_button);
        this.moveDownButton = this.root.findViewById(AppResources.ViewIds.move_down_button);
        this.markMenuButton = this.root.findViewById(AppResources.ViewIds.mark_menu_button);
        this.annotationEditor = this.root.findViewById(AppResources.ViewIds.annotation_editor);

        initHooks();

        // Ten millimetres converted to pixels for this display's density, stored in a static field
        // shared by all MarkPanelView instances.
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 10, activity.getResources().getDisplayMetrics());
        MarkPanelView.TOUCH_OFFSET_PX = px;
        bindButtonListeners();

        this.setupTouchListener();
    }

    @Override
    public void onFrame(ReportBundle bundle) {
        // Stored before the size check, so a frame received before layout is still kept.
        this.bundle = bundle;
        if (this.imageView == null || this.imageView.getWidth() == 0) {
            return;
        }

        this.bundle = bundle;
        Message2 msg = bundle.header;

        if (msg == null || msg.data == null) {
            return;
        }

        if (!GridContext.scanConverter.prepare(this.imageView.getWidth(), this.imageView.getHeight())) {
            return;
        }

        this.imageView.render(bundle, GridContext.scanConverter, false, false);
        Bitmap bitmap = GridContext.scanConverter.getBitmap();

        float bitmapWidth = bitmap.getWidth();
        float bitmapHeight = bitmap.getHeight();
        float viewReferSize = this.overlayImage.getWidth();
        float viewFindThresholdSize = this.overlayImage.getHeight();

        // The overlay copy is stretched independently in x and y to the overlay's size; e.g. a
        // 200x100 bitmap in a 400x300 overlay scales by 2 and 3. Skipped while either overlay
        // dimension is zero.
        if (viewFindThresholdSize > 0 && viewReferSize > 0) {
            Matrix matrix = new Matrix();
            matrix.setScale(viewReferSize / bitmapWidth, viewFindThresholdSize / bitmapHeight);
            Bitmap bit = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            this.overlayImage.setImageBitmap(bit);
        }

        MarkLayer bodyView = this.bundle.body;
        // A bundle without a body keeps the previous mark renderer.
        if (bodyView != null) {
            this.markView.setRenderer(bodyView);
        }

        USBiopsyView biopsyView = this.biopsyView;

        // The biopsy view is optional; when present, both its flags are cleared before it is
        // updated with the header.
        if (biopsyView != null) {
            biopsyView.setBiopsyR(false);
            this.biopsyView.setRevert(false);
            this.biopsyView.update(msg);
        }

        updateColorScale(msg);
    }

    @Override
    public void onSnapshot(Message2 f) {
    }


    /**
     * Sets the color bar image and its end labels from the frame's ColorData; a frame without
     * "color_data" leaves the previous labels and bar in place.
     */
    public final void updateColorScale(Message2 f) {
        ColorData d = (ColorData) f.data.get("color_data");

        if (d == null) {
            return;
        }

        // Limit of the color scale, shown as +value and -value at the bar's ends
        float maxV =
                d.angleCount * 154000.0f
                        / (d.gain * 1000000.0f * 4.0f * (float) Math.cos(1.0471976f)) / 2.0f;

        // cos(1.0471976) is about 0.5, so the limit reduces to angleCount * 154000 / (gain *
        // 2000000) / 2; with angleCount 10 and gain 1 that is 0.385, shown as "0.4" by this
        // one-decimal pattern and "-0.4" on the min label.
        NumberFormat f2 = new DecimalFormat("##0.0");
        this.maxLabel.setText(f2.format(maxV) + "");
        this.minLabel.setText(f2.format(-maxV) + "");
        this.maxLabel.setVisibility(View.VISIBLE);
        this.minLabel.setVisibility(View.VISIBLE);

        Matrix matrix = new Matrix();
        // The color bar is stretched 15 times in x and 1.5 times in y before display.
        matrix.postScale(15, 1.5f);
        Bitmap colorBar = GridContext.scanConverter.getColorBar(AppConfig.getColorMap());
        Bitmap bit = Bitmap.createBitmap(colorBar, 0, 0, colorBar.getWidth(), colorBar.getHeight(), matrix, true);
        this.colorBarView.setImageBitmap(bit);
    }

    public void setShowSize(boolean showSize) {
        this.showSize = showSize;
        this.imageView.setShowSize(showSize);
    }


    @Override
    public boolean isZoomable() {
        return true;
    }

    @Override
    public boolean hasOverlay() {
        return true;
    }

    public boolean isLocked() {
        return this.locked;
    }

    public boolean isShowSize() {
        return this.showSize;
    }


    /**
     * Requires "color_data" in the frame. Copies its region into the bound fields and passes the
     * four corners to the scan converter's toScreen at the data's depth truncated to an int.
     */
    public final void updatePointsFromColor(Message2 f2) {
        BData csData = (BData) f2.data.get("b_data");
        ColorData cData = (ColorData) f2.data.get("color_data");
        this.boundLeft = cData.left;
        this.boundRight = cData.right;
        this.boundTop = cData.top;
        this.boundBottom = cData.bottom;

        PointF leftTop = new PointF(this.boundLeft, this.boundTop);
        PointF rightTop = new PointF(this.boundRight, this.boundTop);
        PointF leftBottom = new PointF(this.boundLeft, this.boundBottom);
        PointF rightBottom = new PointF(this.boundRight, this.boundBottom);
        int fLn = (int) cData.depth;

        GridContext.scanConverter.toScreen(leftTop, fLn);
        GridContext.scanConverter.toScreen(rightTop, fLn);
        GridContext.scanConverter.toScreen(leftBottom, fLn);
        GridContext.scanConverter.toScreen(rightBottom, fLn);
    }

    /**
     * Same corner mapping as updatePointsFromColor but from "power_data", which the frame must
     * carry, after refreshing the scan converter.
     */
    public final void updatePointsFromPower(Message2 f2) {
        BData csData = (BData) f2.data.get("b_data");
        PowerData pData = (PowerData) f2.data.get("power_data");

        GridContext.scanConverter.refresh();


        this.boundLeft = pData.left;
        this.boundRight = pData.right;
        this.boundTop = pData.top;
        this.boundBottom = pData.bottom;


        int frameLn = (int) pData.depth;
        PointF leftTop = new PointF(this.boundLeft, this.boundTop);
        PointF rightTop = new PointF(this.boundRight, this.boundTop);
        PointF leftBottom = new PointF(this.boundLeft, this.boundBottom);
        PointF rightBottom = new PointF(this.boundRight, this.boundBottom);

        GridContext.scanConverter.toScreen(leftTop, frameLn);
        GridContext.scanConverter.toScreen(rightTop, frameLn);
        GridContext.scanConverter.toScreen(leftBottom, frameLn);
        GridContext.scanConverter.toScreen(rightBottom, frameLn);
    }

    public void setLocked(boolean isLocked) {
        this.locked = isLocked;
    }
}
