package com.calnozo.wirelessusg4.view;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mimero.measurekit.USMarkView;

import app.dsc.Message2;
import app.dsc.ScanView;
import app.measure.GraphicItem;
import app.measure.MarkLayer;
import app.model.ReportBundle;

/**
 * The base of every viewer. A viewer is attached to the screen's image container (attach), then fed
 * one ReportBundle per frame (setBundle), which it draws in onFrame. Its views are inflated the
 * first time it is attached (onInflate). The statics are shared by all viewers: the current viewer,
 * the one ScanView they convert and map points with (scanResult, also GridContext.scanView), the
 * container, the touch mode (the last two in BaseViewer too) and the image orientation.
 *
 * The subclasses name some views and values differently: the root is root, rootView or rootLayout,
 * the image view touchView, imageView or imageFrame; after onInflate each of these names holds the
 * view that one of them was given.
 */
public class BaseImageView2 extends BaseViewer {

  /** Told when a viewer's side panel is shown (false) or hidden (true). */
  public interface ModeListener {
    void onToggle(boolean hidden);
  }

  /** Told when the selected measure changes or is deleted. */
  public interface OverlayListener {
    void onItemRemoved();

    void onItemChanged(GraphicItem item);
  }

  public static BaseImageView2 current;
  /** The scan every viewer converts its frames with and maps points through. */
  public static ScanView scanResult;
  public static ScanView scanView;
  /** The screen's container the current viewer sits in; its halves tell a left from a right touch. */
  public static View containerView;
  public static ModeListener modeListener;
  /** The image mirrored left to right (setMirror), and turned upside down. */
  public static boolean biopsyRight;
  public static boolean biopsyRevert;
  /** A viewer has been inflated and attached since the last reset. */
  public static boolean initialized;
  public static boolean initialRr;
  /** The control frame (attachControls) and the surface's root view (attachRoot). */
  public static View sidePanel;
  public static View toggleView;
  public static int layoutType;
  public static View surfaceRoot;

  public Activity activity;
  public Activity hostActivity;
  public View root;
  public View rootView;
  public View rootLayout;
  public USImageView touchView;
  public USImageView imageView;
  public USImageView imageFrame;
  public USMarkView markView;
  public USBiopsyView biopsyView;
  public boolean biopsyEnhance;
  public ImageView snapshotView;
  public ImageView overlayImage;
  public ImageView bitmapView;
  public ImageView previewView;
  public ImageView previewImage;
  /** The bundle last given; the subclasses keep the one they last drew under their own names. */
  public ReportBundle bundle;
  public ReportBundle report;
  public ReportBundle reportBundle;
  public ReportBundle lastBundle;
  public ReportBundle lastReport;
  public MarkLayer layer;
  public Handler handler;
  public Handler messageHandler;
  public Handler eventHandler;
  public Handler uiHandler;
  public OverlayListener overlayListener;
  /** Measures added while frozen are locked to the image. */
  public boolean lockRequested;
  public boolean frozen;
  /** The velocity unit measures are added with. */
  public int unit;
  public boolean inflated;
  public int mode;
  public int playState;
  public int measureStep;
  public boolean replay;
  public byte[] frameData;
  public int frameIndex;
  public int frameCount;

  public BaseImageView2(Activity activity) {
    this.activity = activity;
    this.hostActivity = activity;
    prepare();
  }

  public static BaseImageView2 getCurrent() {
    return current;
  }

  /**
   * Makes the viewer the current one and shows it, alone, in the container.
   */
  public static void attach(LinearLayout container, BaseImageView2 viewer) {
    containerView = screenView = GridContext.contentView = GridContext.parentView = container;
    viewer.showIn(container);
    current = viewer;
    initialized = true;
  }

  /**
   * Inflates the viewer once and puts its root into the parent in place of what it held. A frame
   * given before the views had their size is drawn again once they have it.
   */
  public void showIn(ViewGroup parent) {
    if (!inflated) {
      inflated = true;
      onInflate(activity);
      joinViews();
      rootView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom,
            int oldLeft, int oldTop, int oldRight, int oldBottom) {
          if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
              @Override
              public void run() {
                // onFrame, not refresh: PwDscorViewer's refresh locates the vessel instead
                if (bundle != null) {
                  onFrame(bundle);
                }
              }
            });
          }
        }
      });
    }
    if (rootView.getParent() != parent) {
      if (rootView.getParent() != null) {
        ((ViewGroup) rootView.getParent()).removeView(rootView);
      }
      parent.removeAllViews();
      parent.addView(rootView, new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1));
    }
  }

  /**
   * Gives every name of the root and of the image view the view one of them was inflated into.
   */
  public void joinViews() {
    View r = rootLayout != null ? rootLayout : rootView != null ? rootView : root;
    root = rootView = rootLayout = r;
    USImageView image = touchView != null ? touchView : imageView != null ? imageView : imageFrame;
    if (touchView == null) touchView = image;
    if (imageView == null) imageView = image;
    if (imageFrame == null) imageFrame = image;
  }

  /**
   * The frame holding the controls of the layout type (portrait or landscape); the current viewer's
   * toggle button is bound again.
   */
  public static void attachControls(LinearLayout frame, int type) {
    sidePanel = frame;
    layoutType = type;
    if (current != null) {
      current.bindToggleButton();
    }
  }

  public static void attachRoot(View container, View root) {
    surfaceRoot = root;
    if (container instanceof ViewGroup && root != null && root.getParent() == null) {
      ((ViewGroup) container).removeAllViews();
      ((ViewGroup) container).addView(root);
    }
  }

  /**
   * The screen's layout is replaced: the current viewer leaves the old container and is attached
   * again with the next frame.
   */
  public static void reset() {
    if (current != null && current.rootView != null && current.rootView.getParent() != null) {
      ((ViewGroup) current.rootView.getParent()).removeView(current.rootView);
    }
    containerView = screenView = GridContext.contentView = GridContext.parentView = null;
    initialized = false;
  }

  /**
   * Points the shared scan at the current viewer's frame, so its scale and depth are the shown ones.
   */
  public static void syncState() {
    prepare();
    if (current != null && current.bundle != null && current.bundle.header != null) {
      scanResult.setFrame(current.bundle.header);
    }
  }

  public static void clearInstances() {
    current = null;
    initialized = false;
  }

  public static void prepare() {
    GridContext.getInstance();
    scanResult = scanView = GridContext.scanView;
  }

  public static void ensureInstance() {
    prepare();
  }

  public static ScanView getScanView() {
    return scanResult;
  }

  public static boolean isInitialRr() {
    return initialRr;
  }

  public static void setInitialRr(boolean on) {
    initialRr = on;
  }

  public static boolean isMirror() {
    return biopsyRight;
  }

  /**
   * Mirrors the image left to right; the current viewer redraws its frame.
   */
  public static void setMirror(boolean mirror) {
    biopsyRight = mirror;
    if (current != null) {
      current.setBiopsyRight(mirror);
      current.refresh();
    }
  }

  // ---- what the screen calls

  /**
   * A frame to show: a new mark layer resets the overlay, then the frame is drawn.
   */
  public void setBundle(ReportBundle bundle) {
    this.bundle = bundle;
    if (bundle.body != null && bundle.body != layer && inflated) {
      layer = bundle.body;
      onMarkLayerReset(layer);
    }
    onFrame(bundle);
  }

  public void setHandler(Handler handler) {
    this.handler = messageHandler = eventHandler = uiHandler = handler;
  }

  public void setFrameData(byte[] data) {
    frameData = data;
  }

  /**
   * The position of the frame shown in the cine (index of count).
   */
  public void setFrameIndex(int index, int count) {
    frameIndex = index;
    frameCount = count;
  }

  public void setPlayState(int state) {
    playState = state;
    onPlaybackChanged(state == 1);
  }

  /**
   * 1 while scanning, 0 when frozen: touches then edit or swipe, and measures are locked.
   */
  public void setMode(int mode) {
    this.mode = mode;
    touchMode = GridContext.displayMode = mode;
    frozen = lockRequested = mode == 0;
    onModeChanged(mode);
  }

  public int getMode() {
    return mode;
  }

  public void setScanState(int state) {
    setMode(state);
  }

  public void refresh() {
    if (bundle != null && inflated) {
      onFrame(bundle);
    }
  }

  /**
   * Inflates the views again (when the viewer sits in a container), clears the measures, then
   * redraws the last frame.
   */
  public void refresh(boolean reinflate, boolean clear) {
    if (reinflate && containerView instanceof LinearLayout) {
      inflated = false;
      root = rootView = rootLayout = null;
      touchView = imageView = imageFrame = null;
      attach((LinearLayout) containerView, this);
    }
    if (clear) {
      clearMeasures();
    }
    refresh();
  }

  /**
   * Millimetres per pixel of the image shown, the shared scan's scale (the shown frame's once
   * syncState has run): what its one caller, saveDicom, writes as the saved picture's pixel
   * spacing. 0 before a frame.
   */
  public float getDepth() {
    return scanResult == null ? 0 : scanResult.getScale();
  }

  public boolean hasMeasurement() {
    return supportsMeasure();
  }

  public void setMeasureStep(int step) {
    measureStep = step;
  }

  public void setReplay(boolean replay) {
    this.replay = replay;
  }

  public void clearMeasures() {
    if (inflated) {
      clearSelection();
    }
  }

  public void addMeasure(GraphicItem item) {
    if (inflated) {
      onMarkAdded(item);
    }
  }

  public void setMarkLayer(MarkLayer layer) {
    this.layer = layer;
    if (markView != null) {
      markView.setRenderer(layer);
    }
  }

  // ---- hooks the viewers override

  public void onInflate(Activity activity) {
    this.activity = activity;
    this.hostActivity = activity;
  }

  public void onFrame(ReportBundle bundle) {
  }

  public void onMarkAdded(GraphicItem item) {
  }

  public void onMarkLayerReset(MarkLayer layer) {
  }

  public void onModeChanged(int mode) {
  }

  public void onPlaybackChanged(boolean playing) {
  }

  public void onSnapshot(Message2 frame) {
  }

  public void clearSelection() {
  }

  public void onBiopsyChanged(int mode) {
  }

  public void setEnhance(boolean enhance) {
  }

  public void setBiopsyRevert(boolean revert) {
  }

  public void setBiopsyRight(boolean right) {
  }

  public void bindToggleButton() {
  }

  public boolean hasOverlay() {
    return false;
  }

  public boolean isZoomable() {
    return false;
  }

  public boolean supportsMeasure() {
    return false;
  }

  public boolean supportsRotation() {
    return false;
  }

  public boolean isTouchEnabled() {
    return false;
  }
}
