package com.calnozo.wirelessusg4.view;

import android.app.Activity;
import android.os.Handler;

import com.calnozo.wirelessusg4.R;

import app.dsc.ScanResult;
import app.model.ReportBundle;

import java.util.HashMap;
import java.util.Map;

/**
 * The B/M viewer, for frames that come as a ScanResult: the B image with the M line (USBMImageView)
 * over the history of the M lines (USMotionView). One per side, as MarkPanelView keys them.
 */
public class BaseImageView extends BaseImageView2 {
    public static Map<String, BaseImageView> instances;

    public USBMImageView lineImageView;
    public USMotionView motionView;

    public static synchronized BaseImageView getInstance(Activity activity, boolean multiView, boolean isLeftView) {
        if (instances == null) {
            instances = new HashMap<String, BaseImageView>();
        }
        String key = multiView && !isLeftView ? "viewer_right" : "viewer_left";
        BaseImageView instance = instances.get(key);
        if (instance == null) {
            instance = new BaseImageView(activity);
            instances.put(key, instance);
        }
        return instance;
    }

    public static void clearInstances() {
        if (instances != null) {
            instances.clear();
        }
    }

    public BaseImageView(Activity activity) {
        super(activity);
    }

    @Override
    public void onInflate(Activity activity) {
        super.onInflate(activity);
        rootView = activity.getLayoutInflater().inflate(R.layout.bm_viewer, null);
        lineImageView = (USBMImageView) rootView.findViewById(R.id.bm_image_view);
        imageView = lineImageView;
        motionView = (USMotionView) rootView.findViewById(R.id.motion_view);
        lineImageView.setupTouchListener();
        lineImageView.setHandler(handler);
        lineImageView.setInteractive(mode);
    }

    @Override
    public void setHandler(Handler handler) {
        super.setHandler(handler);
        if (lineImageView != null) {
            lineImageView.setHandler(handler);
        }
    }

    /**
     * Draws the B image and the line history; frames wait until the image has its size.
     */
    @Override
    public void onFrame(ReportBundle bundle) {
        if (lineImageView == null || lineImageView.getWidth() == 0 || !(bundle.header instanceof ScanResult)) {
            return;
        }
        if (!scanResult.fitsSize(lineImageView.getWidth(), lineImageView.getHeight())) {
            return;
        }
        lineImageView.updateResult(bundle, scanResult, false, false);
        motionView.setData((ScanResult) bundle.header, false);
    }

    /**
     * The M line can be dragged while scanning (mode 1).
     */
    @Override
    public void onModeChanged(int mode) {
        if (lineImageView != null) {
            lineImageView.setInteractive(mode);
        }
    }
}
