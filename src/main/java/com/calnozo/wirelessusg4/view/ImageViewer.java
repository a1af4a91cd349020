/*
 * Hosts an ultrasound image view that keeps at most two shared instances, keyed by split-screen
 * side, and draws each incoming report onto it. onInflate must run first: it inflates the layout,
 * looks up the child views and binds touch and button handlers, and onFrame drops every frame
 * until imageView exists and has a width. onFrame applies each new color frame's box geometry to
 * AppConfig and to the series' PW data, then renders and scales a preview. Dragging on the image
 * pans the color box within the B-mode frame. One second and a half after lift, a background
 * thread may switch the app to the PW action.
 */
package com.calnozo.wirelessusg4.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mimero.measurekit.USMarkView;
import com.calnozo.wirelessusg4.AppConfig;
import com.calnozo.wirelessusg4.AppConfig.AppAction;
import com.calnozo.wirelessusg4.AppResources;
import com.calnozo.wirelessusg4.USImageButton;

import app.dsc.BData;
import app.dsc.ColorData;
import app.dsc.Message2;
import app.dsc.PwData;
import app.measure.MarkLayer;
import app.model.EditableSeries;
import app.model.ReportBundle;

import java.util.HashMap;
import java.util.Map;

public class ImageViewer extends PwDscorViewer {

	public static ImageViewer instance;
	/**
	 * Created lazily by getViewer and keyed only by "viewer_left" or "viewer_right".
	 */
	public static Map<String, ImageViewer> viewers = null;
	
	/**
	 * Picks the PDI or Color action on touch down; onFrame resets it to false whenever a series
	 * frame arrives.
	 */
	public boolean pdiMode = false;
	/**
	 * Last frame whose color data was applied; onFrame compares its color_data by reference to
	 * detect a new frame.
	 */
	public Message2 currentFrame;
	public Message2 savedFrame;
	/**
	 * Last PW frame taken from a series, reused as the PwData source when a later series has none.
	 */
	public Message2 pw_frame;
	public boolean locked = false;
	/**
	 * True from a drag-mode touch down until lift; the delayed thread started on lift reads it.
	 */
	public boolean touchState = false;
	
	public ImageViewer(Activity activity) {
		super(activity);
	}

	public static boolean isTouchState(ImageViewer viewer) {
		return viewer.touchState;
	}

	public static boolean isPdiMode(ImageViewer viewer) {
		return viewer.pdiMode;
	}

	public static Message2 getCurrentFrame(ImageViewer viewer) {
		return viewer.currentFrame;
	}

	public static void setTouchState(ImageViewer viewer, boolean touchState) {
		viewer.touchState = touchState;
	}

	/**
	 * Without split screen the key is always "viewer_left", so both sides share one instance;
	 * synchronization guards the lazy map creation and insert.
	 */
	public static synchronized ImageViewer getViewer(Activity activity, boolean splitScreen, boolean left)
	{
		if (viewers == null)
			viewers = new HashMap<String, ImageViewer>();
		String name = splitScreen ? (left ? "viewer_left" : "viewer_right") : "viewer_left";
		ImageViewer viewer = viewers.get(name);
		if (viewer == null)
		{
			viewer = new ImageViewer(activity);
			viewers.put(name, viewer);
		}
		return viewer;
	}

	/**
	 * Empties the map but keeps it, so the next getViewer builds fresh viewers.
	 */
	public static void clearInstances()
	{
		if (viewers != null)
			viewers.clear();
	}

	@Override
	public void onModeChanged(int mode)
	{
		super.onModeChanged(mode);
	}

	@Override
	@SuppressLint("ClickableViewAccessibility") public void bindTouchListener()
	{
		imageView.setClickable(true);
		imageView.setOnTouchListener(
				new View.OnTouchListener() {
					private float lastX, lastY;
					private int zoom;
					private long lastSampleTime = 0;
					private volatile long downTime;
					private boolean touched = false;

					public boolean onTouch(View v, MotionEvent event) {
						// In touch mode 0 the handler only counts pointers and records the pinch
						// start, and it consumes every event.
						if (BaseViewer.touchMode == 0) {
							switch (event.getAction() & MotionEvent.ACTION_MASK) {
							case MotionEvent.ACTION_DOWN:

								Message msg = new Message();

								int []location = new int[2];
								imageView.getLocationOnScreen(location);
								// The message code depends only on whether the view's left edge
								// lies in the right half of screenView.
								if (location[0] >= BaseViewer.screenView.getWidth()/2)
									msg.what = 8197;
								else
									msg.what = 8196;
								handler.sendMessage(msg);

								touchDownX = event.getX();
								touchDownY = event.getY();
								pointerCount = 1;
								break;
							case MotionEvent.ACTION_POINTER_DOWN:
								pointerCount++;
								// Distance is taken only when the second finger lands, e.g. points
								// (0,0) and (30,40) give 50.
								if (pointerCount == 2) {
									// 手指接觸屏幕有兩個點時,計算兩觸點間距
									firstTouchX = event.getX(0);
									firstTouchY = event.getY(0);
									secondTouchX = event.getX(1);
									secondTouchY = event.getY(1);

									pinchStartDistance = (float) Math.sqrt(Math
											.pow((secondTouchX - firstTouchX),
													2)
											+ Math.pow(
													(secondTouchY - firstTouchY),
													2));
								}
								break;
							case MotionEvent.ACTION_POINTER_UP:
								pointerCount--;
								break;
							case MotionEvent.ACTION_UP:
								touchDownX = 0;
								touchDownY = 0;
								pointerCount = 0;
								break;
							}
							return true;
						} 
						else 
						{
							float x, y;

							// The action is compared unmasked, so multi-touch pointer actions
							// match none of the cases.
							switch (event.getAction()) {
							case MotionEvent.ACTION_DOWN:

								Message msg = new Message();

								int []location = new int[2];
								imageView.getLocationOnScreen(location);
								if (location[0] >= BaseViewer.screenView.getWidth()/2)
									msg.what = 8197;
								else
									msg.what = 8196;
								handler.sendMessage(msg);

								touched = true;
								lastX = event.getX();
								lastY = event.getY();
								touchState = true;

								int oldValue = AppConfig.getStoredValue();
								int newValue = AppConfig.getCurrentValue();
								if (newValue != oldValue) {
									AppConfig.storeValue(newValue);
								}

								if (pdiMode) {
									AppConfig.setAction(AppAction.PDI);
								} else {
									AppConfig.setAction(AppAction.Color);
								}

								// Timestamp lets the delayed lift thread tell whether a newer
								// touch has started since.
								downTime = System.currentTimeMillis();

								break;
							case MotionEvent.ACTION_MOVE:
								x = event.getX();
								y = event.getY();

								// Moves are sampled at most every 50 ms; lastX and lastY stay put
								// between samples, so skipped motion adds into the next delta.
								if (System.currentTimeMillis()
										- lastSampleTime > 50) {
									PointF p1 = new PointF(lastX, lastY);
									PointF screen1 = BaseViewer.display
											.mapPoint(p1, zoom);

									PointF p2 = new PointF(x, y);
									PointF screen2 = BaseViewer.display
											.mapPoint(p2, zoom);

									int dx = (int) (screen2.x - screen1.x);
									int dy = (int) (screen2.y - screen1.y);

									if (currentFrame != null) {

										ColorData data = (ColorData) currentFrame.data
												.get("color_data");
										BData baseData = (BData) currentFrame.data
												.get("b_data");

										// Width and height act as the box's left and right edges
										// and offsetX and offsetY as its top and bottom. A move is
										// refused if left goes below 0, right past frameWidth, top
										// above 10 or bottom past frameHeight-1; e.g. left 20 with
										// dx -25 gives -5, so it returns without panning or moving
										// the anchor.
										int dl = data.width;
										int dr = data.height;
										int rangeStart = data.offsetX;
										int rangeEnd = data.offsetY;

										// Keep the color box inside the B-mode frame
										if ( (dl + dx < 0) 	|| 
											 (dr + dx  > baseData.frameWidth  ) 
											|| (rangeStart + dy < 10) || (rangeEnd + dy > (baseData.frameHeight - 1))
										)
											return false;

										imageView.panBy(dx, dy, true);
									}

									lastX = x;
									lastY = y;
									lastSampleTime = System.currentTimeMillis();
								}
								break;

							case MotionEvent.ACTION_UP:
								
								touched = false;
								
								imageView.setHoldState(true);
								// Captures this touch's downTime: after 1500 ms PW is set only if
								// no touch is active, no newer touch down happened and AppConfig
								// is ready.
								final long liftDownTime = downTime;
								new Thread(new Runnable(){
									@Override
									public void run() {
										try {
											Thread.sleep(1500);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
										
										if (!isTouchState(ImageViewer.this) && downTime == liftDownTime) {
											if (AppConfig.isReady()) {
												AppConfig.setAction(AppAction.PW);
											}
										}
									}
								}).start();

								touchState = false;
								
								break;
							}
							return false;
						}
					}
				});
	}
	
	@Override
	public void onInflate(Activity activity)
	{
		// activity is assigned before super.onInflate and is used just below to get the layout
		// inflater.
		this.activity = activity;
		super.onInflate(activity);
		
		rootView = this.activity.getLayoutInflater().inflate(AppResources.LayoutIds.image_viewer, null);
		imageView = (USImageView) rootView.findViewById(AppResources.ViewIds.image_view);
		previewView = (ImageView)  rootView.findViewById(AppResources.ViewIds.preview_image);
		markView = (USMarkView) rootView.findViewById(AppResources.ViewIds.mark_view);
		controlPanel = (RelativeLayout) rootView.findViewById(AppResources.ViewIds.control_panel);
		upButton = (USImageButton) rootView.findViewById(AppResources.ViewIds.up_button);
		leftButton = (USImageButton) rootView.findViewById(AppResources.ViewIds.left_button);
		deleteButton = (ImageButton) rootView.findViewById(AppResources.ViewIds.delete_button);
		rightButton = (USImageButton) rootView.findViewById(AppResources.ViewIds.right_button);
		downButton = (USImageButton) rootView.findViewById(AppResources.ViewIds.down_button);
		confirmButton = (USImageButton) rootView.findViewById(AppResources.ViewIds.confirm_button);
		cancelButton = (USImageButton) rootView.findViewById(AppResources.ViewIds.cancel_button);
		removeButton = (ImageButton) rootView.findViewById(AppResources.ViewIds.remove_button);
		annotationEdit = (EditText) rootView.findViewById(AppResources.ViewIds.annotation_edit);

		// Listeners are bound only after the lookups, since the touch handler uses imageView.
		bindTouchListener();
		bindButtons();
	}
	@Override
	public boolean supportsMeasure() {
		return true;
	}
	@Override
	public void onFrame(final ReportBundle report)
	{
		// Frames arriving before inflation or before layout gives the view a width are dropped.
		if ((imageView == null) || (imageView.getWidth() == 0)) return;

		lastReport = report;
		EditableSeries series = null;
		// A header that is not an EditableSeries but has pw_data passes, yet with series null it
		// only reaches the branch that clears currentFrame.
		if (report.header instanceof EditableSeries)
			series = (EditableSeries) report.header;
		else
		{
			if (!report.header.data.containsKey("pw_data"))
				return;
		}

		// The display must fit the full width and 70% of the view height, or the frame is skipped.
		if (!BaseViewer.display.fitsView(imageView.getWidth(), (int) (imageView.getHeight() * 0.7F)))
			return;
		
		Message2 frame = null;
		if (series != null)
			frame = series.getFrame();
			
		int newOffsetX = -1;
		int newOffsetY = -1;
		
		if (frame != null)
		{
			pdiMode = false;
			imageView.setShowSize(false);

			if ((currentFrame == null) || (currentFrame.data.get("color_data") != frame.data.get("color_data")))
			{
				BData baseData = (BData) frame.data.get("b_data");
				
				ColorData data = (ColorData) frame.data.get("color_data");
				int dl = data.width;
				int dr = data.height;
				
				int rangeStart = data.offsetX;
				int rangeEnd = data.offsetY;
				
				float scale = data.scale;
	
				int spacing = AppConfig.getSpacing();
				// Enforces a depth range of at least 1.5 spacings, e.g. spacing 20, range
				// 100..110: 10 < 30, so the end becomes 130.
				if (rangeEnd - rangeStart < spacing * 1.5F)
				{
					rangeEnd = (int) (rangeStart + spacing * 1.5F);
					
					AppConfig.setRange(dl, dr, rangeStart, rangeEnd);
				}
	
				// The baseline is reset from the stored value on the first color frame, and again
				// when the PW scale differs from the color scale.
				if (currentFrame == null)
				{
	                AppConfig.setBaseline(AppConfig.getStoredValue());
				}
	
				if (series.getPwFrame() != null)
				{
					PwData pwd = (PwData) series.getPwFrame().data.get("pw_data");
	                if ((pwd != null) && (pwd.scale != scale))
	                {
	                    AppConfig.setBaseline(AppConfig.getStoredValue());
	                }
				}
	
				// Gate center: with left 40 and right 120, pos is 80; for range 100..130 and
				// spacing 20, tgc is 115 - 10 = 105, then clamped to 5..frameHeight-1.
				int pos = (dl + dr) / 2;
				if (pos > baseData.frameWidth - 1)
					pos = baseData.frameWidth - 1;
				
				int tgc = (rangeStart + rangeEnd) / 2 - spacing / 2;
				if (tgc > baseData.frameHeight - 1)
					tgc = baseData.frameHeight - 1;
				
				if (tgc < 5) tgc = 5;
				
				AppConfig.setOffset(pos, tgc);
	
				newOffsetX = pos;
				newOffsetY = tgc;
				
				currentFrame = frame;
			}
		}
		else
		{
			if (currentFrame != null)
			{
				// Leaving color mode swaps the old frame's pixel buffers for zero-filled ones of
				// equal length and clears currentFrame, so the next frame counts as new.
				ColorData data = (ColorData) currentFrame.data.get("color_data");
				data.pixels = new byte[data.pixels.length];
				data.pixelsAlt = new byte[data.pixelsAlt.length];
				currentFrame = null;
			}
		}
		
		if (series != null)
		{
			// With no PW frame in the series, PW data starts fresh or from pw_frame. It is moved
			// only when a new gate position was computed, keeping its depth interval or falling
			// back to spacing; e.g. offset 105 with interval 0 and spacing 20 gives 105..125.
			if (series.getPwFrame() == null)
			{
				PwData pwData = new PwData();
				if (pw_frame != null)
					pwData = (PwData) pw_frame.data.get("pw_data");
	            if (newOffsetX > 0)
	            {
	            	pwData.position = newOffsetX;
	            	int interval = pwData.rangeEnd - pwData.rangeStart;
	            	if (interval == 0)
	            		interval = AppConfig.getSpacing();
	            	pwData.rangeStart = newOffsetY;
	            	pwData.rangeEnd = newOffsetY + interval;
	            }
	            series.setPwData(pwData);
			}
			else
			{
				pw_frame = series.getPwFrame();
			}
			imageView.render(report, BaseViewer.display, false, false);
			
			Bitmap bitmapOrg = BaseViewer.display.getBitmap();
			int width = bitmapOrg.getWidth();
			int height = bitmapOrg.getHeight();
			int newWidth = previewView.getWidth();
			int newHeight = previewView.getHeight();
			
			// The preview is scaled per axis to the preview view's size, e.g. 800x600 into 200x150
			// uses 0.25 for both, and is skipped until that view has been laid out.
			if ( newHeight > 0 && newWidth > 0 ) {
			           // 创建操作图片用的matrix对象
			 
				Matrix matrix = new Matrix();
				matrix.setScale((float)newWidth/width, (float)newHeight/height);
				Bitmap bitmap=Bitmap.createBitmap(bitmapOrg, 0, 0, bitmapOrg.getWidth(), bitmapOrg.getHeight(), matrix, true);
				previewView.setImageBitmap(bitmap);
			}

			// The report body's mark layer, when present, becomes the renderer of the mark
			// overlay.
			MarkLayer markLayer = lastReport.body;
			if (markLayer != null)
				markView.setRenderer(markLayer);

			}
		}

}
