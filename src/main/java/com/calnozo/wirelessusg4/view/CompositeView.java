package com.calnozo.wirelessusg4.view;

import android.app.Activity;
import android.os.Handler;
import android.widget.LinearLayout;

import com.calnozo.wirelessusg4.R;

import app.dsc.ColorData;
import app.dsc.PowerData;
import app.dsc.PwData;
import app.dsc.ScanResult;
import app.measure.GraphicItem;
import app.model.ReportBundle;

/**
 * The dual view: a viewer in each half. Frames go to the active half (mode 0 the left, 1 the right,
 * chosen by touching a half), whose viewer is picked by the frame's kind; the other half keeps its
 * last image.
 */
public class CompositeView extends BaseImageView2 {
    public static CompositeView instance;

    public LinearLayout leftPanel;
    public LinearLayout rightPanel;
    public BaseImageView2 leftView;
    public BaseImageView2 rightView;
    /** The half frames go to: 0 left, 1 right. */
    public int side;

    /**
     * The activity is only used the first time.
     */
    public static synchronized CompositeView getInstance(Activity activity) {
        if (instance == null) {
            instance = new CompositeView(activity);
        }
        return instance;
    }

    /**
     * Leaving dual view: both halves are emptied and the left one is active again.
     */
    public static void reset() {
        if (instance != null) {
            if (instance.leftPanel != null) {
                instance.leftPanel.removeAllViews();
                instance.rightPanel.removeAllViews();
            }
            instance.leftView = instance.rightView = null;
            instance.side = 0;
        }
    }

    public CompositeView(Activity activity) {
        super(activity);
    }

    @Override
    public void onInflate(Activity activity) {
        super.onInflate(activity);
        rootView = activity.getLayoutInflater().inflate(R.layout.composite_viewer, null);
        leftPanel = (LinearLayout) rootView.findViewById(R.id.left_panel);
        rightPanel = (LinearLayout) rootView.findViewById(R.id.right_panel);
    }

    /**
     * The active half's viewer for this frame, picked as MainActivity's displaySeries picks one:
     * the B/M viewer for a ScanResult, the PW viewers for PW data, the colour viewers for colour or
     * power data (the full-screen one when the data asks for it), else the B viewer.
     */
    public BaseImageView2 viewerFor(ReportBundle bundle) {
        PwData pw = (PwData) bundle.header.data.get("pw_data");
        ColorData color = (ColorData) bundle.header.data.get("color_data");
        PowerData power = (PowerData) bundle.header.data.get("power_data");
        if (bundle.header instanceof ScanResult) {
            return BaseImageView.getInstance(activity, true, side == 0);
        } else if (pw != null) {
            return pw.fullMode ? PwViewer.getViewer(activity, true, side == 0)
                    : PwDscorViewer.getInstance(activity, true, side == 0);
        } else if (color != null || power != null) {
            return (color != null ? color.fullMode : power.fullMode) ? ScanViewer.obtain(activity, true, side == 0)
                    : ColorScalePanel.getViewerForSide(activity, side != 0, false);
        }
        return MarkPanelView.getInstance(activity, true, side == 0);
    }

    @Override
    public void setBundle(ReportBundle bundle) {
        this.bundle = bundle;
        BaseImageView2 inner = viewerFor(bundle);
        inner.showIn(side == 0 ? leftPanel : rightPanel);
        if (side == 0) {
            leftView = inner;
        } else {
            rightView = inner;
        }
        inner.setHandler(handler);
        inner.setBundle(bundle);
    }

    @Override
    public void setHandler(Handler handler) {
        super.setHandler(handler);
        if (getActiveView() != null) {
            getActiveView().setHandler(handler);
        }
    }

    @Override
    public void setFrameData(byte[] data) {
        super.setFrameData(data);
        if (getActiveView() != null) {
            getActiveView().setFrameData(data);
        }
    }

    @Override
    public void setFrameIndex(int index, int count) {
        super.setFrameIndex(index, count);
        if (getActiveView() != null) {
            getActiveView().setFrameIndex(index, count);
        }
    }

    /**
     * Chooses the half that takes the frames.
     */
    @Override
    public void setMode(int mode) {
        side = mode;
    }

    @Override
    public int getMode() {
        return side;
    }

    /**
     * Scanning or frozen, for both halves.
     */
    @Override
    public void setScanState(int state) {
        for (BaseImageView2 view : new BaseImageView2[]{leftView, rightView}) {
            if (view != null) {
                view.setScanState(state);
            }
        }
    }

    @Override
    public void refresh() {
        for (BaseImageView2 view : new BaseImageView2[]{leftView, rightView}) {
            if (view != null) {
                view.refresh();
            }
        }
    }

    public BaseImageView2 getActiveView() {
        return side == 0 ? leftView : rightView;
    }

    public BaseImageView2 getInner() {
        return getActiveView();
    }

    public BaseImageView2 getInnerView() {
        return getActiveView();
    }

    public BaseImageView2 getMainViewer() {
        return getActiveView();
    }

    public BaseImageView2 getActiveChild() {
        return getActiveView();
    }

    @Override
    public float getDepth() {
        return getActiveView() != null ? getActiveView().getDepth() : 0;
    }

    @Override
    public boolean hasMeasurement() {
        return getActiveView() != null && getActiveView().hasMeasurement();
    }

    @Override
    public void onMarkAdded(GraphicItem item) {
        if (getActiveView() != null) {
            getActiveView().addMeasure(item);
        }
    }

    @Override
    public void clearSelection() {
        if (getActiveView() != null) {
            getActiveView().clearMeasures();
        }
    }
}
