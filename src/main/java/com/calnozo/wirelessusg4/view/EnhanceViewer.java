/*
 * Provides cached enhance-mode mark panels, one per left or right slot, built on MarkPanelView.
 * getViewer creates a panel on first request for a slot and returns the same instance afterwards,
 * until clearInstances empties the cache. Inflating a panel looks up its widgets, converts a fixed
 * touch offset to pixels and registers a window layout listener. That listener infers
 * soft-keyboard visibility from the visible window frame and moves the annotation editor to match.
 */
package com.calnozo.wirelessusg4.view;

import android.app.Activity;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.Display;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.dsc.BData;
import app.dsc.Message2;
import app.measure.MeasureItem;
import app.measure.TextAnnotation;
import app.model.ReportBundle;

import com.mimero.measurekit.USMarkView;
import com.calnozo.wirelessusg4.AppResources;
import com.calnozo.wirelessusg4.USImageButton;

import java.util.HashMap;
import java.util.Map;

public class EnhanceViewer extends MarkPanelView {
	public static final String ENHANCE_VIEW_KEY = "ENHANCE_VIEW_DSCOR";
	public static Map<String, EnhanceViewer> viewers;

	public static EnhanceViewer instance2;

	public EnhanceViewer(Activity act) {
		super(act);
	}

	/**
	 * Only an image request for the right side maps to "viewer_right"; every other combination,
	 * including any non-image request, shares "viewer_left". The activity is used only when the
	 * slot is empty, so later calls return a panel tied to the activity it was first built with.
	 */
	public synchronized static EnhanceViewer getViewer(Activity act,
			boolean isImage, boolean isLeft) {
		if (viewers == null) {
			viewers = new HashMap<String, EnhanceViewer>();
		}
		String key = "viewer_left";
		if (isImage) {
			if (isLeft) {
				key = "viewer_left";
			} else {
				key = "viewer_right";
			}
		}

		EnhanceViewer panel = null;
		if ((panel = viewers.get(key)) == null) {
			viewers.put(key, panel = new EnhanceViewer(act));
		}

		return panel;
	}

	/**
	 * After clearing, the next getViewer call for either slot builds a fresh panel.
	 */
	public static void clearInstances() {
		if (viewers != null) {
			for (Map.Entry<String, EnhanceViewer> e : viewers.entrySet()) {
				EnhanceViewer viewer = e.getValue();
			}
			viewers.clear();
		}
	}

	@Override
	public void onSnapshot(Message2 msg) {
		BData bd = (BData) msg.data.get("b_data");
	}

	@Override
	public void onInflate(Activity act) {
		this.activity = act;

		rootView = act.getLayoutInflater().inflate(
				AppResources.LayoutIds.enhance_viewer, null);

		touchView = (USImageView) rootView
				.findViewById(AppResources.ViewIds.image_view);

		snapshotView = (ImageView) rootView
				.findViewById(AppResources.ViewIds.snapshot_view);
		markView = (USMarkView) rootView
				.findViewById(AppResources.ViewIds.mark_view);

		biopsyView = (USBiopsyView) rootView
				.findViewById(AppResources.ViewIds.biopsy_view);

		primaryLabel = (TextView) rootView
				.findViewById(AppResources.ViewIds.primary_label);
		secondaryLabel = (TextView) rootView
				.findViewById(AppResources.ViewIds.secondary_label);
		angleLabel = (TextView) rootView
				.findViewById(AppResources.ViewIds.angle_label);

		toolbarLayout = (RelativeLayout) rootView
				.findViewById(AppResources.ViewIds.toolbar_layout);

		confirmButton = (USImageButton) rootView
				.findViewById(AppResources.ViewIds.confirm_button);
		alternateButton = (USImageButton) rootView
				.findViewById(AppResources.ViewIds.alternate_button);

		closeEditorButton = (ImageButton) rootView
				.findViewById(AppResources.ViewIds.close_editor_button);
		nextButton = (USImageButton) rootView
				.findViewById(AppResources.ViewIds.next_button);
		prevButton = (USImageButton) rootView
				.findViewById(AppResources.ViewIds.prev_button);
		moveUpButton = (USImageButton) rootView
				.findViewById(AppResources.ViewIds.move_up_button);
		moveDownButton = (USImageButton) rootView
				.findViewById(AppResources.ViewIds.move_down_button);
		markMenuButton = (ImageButton) rootView
				.findViewById(AppResources.ViewIds.mark_menu_button);

		annotationEditor = (EditText) rootView
				.findViewById(AppResources.ViewIds.annotation_editor);

		initHooks();
		bindButtonListeners();

		// Converts 10 mm to pixels with the display's metrics, for example about 63 px at 160 dpi,
		// and sets it before setupTouchListener runs.
		TOUCH_OFFSET_PX = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 10, act.getResources().getDisplayMetrics());
		setupTouchListener();

		WindowManager wm = act.getWindowManager();
		Display display = wm.getDefaultDisplay();
		// Read once at inflate time; the listener below compares every later frame against this
		// value.
		screenHeight = (float) display.getHeight();
		keyboardVisible = false;

		// Set keyboard listeners
		keyboardLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				Rect r = new Rect();
				activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
				// Keyboard height is the screen height minus the visible frame height, for example
				// 1920 - 1120 = 800, which exceeds 1920 / 3 = 640 and so counts as shown.
				float keyboardHeight = (float) ((int) (screenHeight - (r.bottom - r.top)));
				boolean viewerVisible = keyboardHeight > screenHeight / 3;

				// Acts only when the inferred state differs from the stored one, so repeated
				// layout passes with the keyboard in the same state change nothing.
				if ((keyboardVisible && !viewerVisible) || (!keyboardVisible && viewerVisible)) {
					keyboardVisible = viewerVisible;
					TextAnnotation annotation = markView.bottomMarks;
					if (annotation != null) {
						MeasureItem.HitBox box = annotation.getBounds();
						if (!viewerVisible) { // keyboard will hide
							// On hide, the editor goes back to the annotation's own position.
							annotationEditor.setX(box.x);
							annotationEditor.setY(box.y);
						} else { // keyboard will show
							// On show, the editor is lifted only when the annotation sits within
							// 80 px of the visible frame's height. It then goes 150 px above the
							// keyboard top, for example 1920 - 800 - 150 = 970.
							if (box.y > (r.bottom - r.top) - 80) {
								annotationEditor.setY(screenHeight - keyboardHeight - 150);
							}
						}
					}
				}
			}
		};
		act.getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(keyboardLayoutListener);
	}

	@Override
	public void onFrame(ReportBundle bundle) {
		super.onFrame(bundle);
	}
	
	@Override
	public void setEnhance(boolean enhanceMode) {
		// Without a biopsy view, the stored biopsyEnhance flag is also left unchanged.
		if(biopsyView != null) {
			biopsyEnhance = enhanceMode;
			biopsyView.setBiopsyEnhance(enhanceMode);
		}
	}

}
