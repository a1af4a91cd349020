/*
 * Drives the PW screen: onFrame passes each report to the motion, line and image views, scales a
 * preview copy and attaches the report's mark layer to the mark view. onMarkAdded puts new marks
 * into that layer and calibrates measurement items from the frame's PwData. It also installs a
 * mark-view touch listener that adds points, selects items and drags handles. Shared state lives
 * in markView: topLabels is the item being placed, bottomLabels the selection, and
 * topMarks/bottomMarks the annotations. onInflate must run first, because every other path reads
 * the views it finds.
 */
package com.calnozo.wirelessusg4.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.mimero.measurekit.USMarkView;
import com.calnozo.wirelessusg4.AppConfig;
import com.calnozo.wirelessusg4.AppResources;
import com.calnozo.wirelessusg4.MyApplication;
import com.calnozo.wirelessusg4.USImageButton;

import app.dsc.Message2;
import app.dsc.PwData;
import app.dsc.ScanView;
import app.measure.AreaMeasureTool;
import app.measure.DiameterLine;
import app.measure.FlowTrace;
import app.measure.GraphicItem;
import app.measure.MarkGroup;
import app.measure.MarkLayer;
import app.measure.MeasureItem;
import app.measure.TextAnnotation;
import app.model.ReportBundle;
import app.wifi.stream.DeviceManager;

import java.util.HashMap;
import java.util.Map;

/**
 * PW mode viewer.
 */
public class PwViewer extends BaseImageView2 implements View.OnClickListener {
	// Viewer cache keyed by side.
	public static Map<String, PwViewer> viewers;
	public static final String PW_VIEW_TAG = "PW_VIEW_DSCOR";
	public static PwViewer instance;

	// App overlay / manipulation views
	public USPWMotionView motionView;
	public USPWLineView lineView;

	public USImageButton upButton, leftButton, rightButton, downButton,
			extraButtonA, extraButtonB;
	public ImageButton deleteButton, closeButton;
	public EditText annotationText;
	// 10 mm in pixels, used as touch offset
	public float density;
	/**
	 * Holds the arrow controls; it is shown while the selected item has a selected handle.
	 */
	public RelativeLayout controlLayout;

	

	// ----- Messhandler -----------------///
	@SuppressLint("HandlerLeak")
	public Handler messageHandler = new Handler() { // ProgressThread PlayBack
		// Receives the timed messages posted by ProgressThread; the no-argument Handler is bound
		// to the looper of the thread that constructs the viewer.
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			@SuppressWarnings("unused")
			int progress = (Integer) msg.what;
		}
	};

	/**
	 * The current timer thread; each playback change replaces it, and the old one is only told to
	 * stop through its flag, not waited for.
	 */
	public ProgressThread progressThread = null;

	/**
	 * Time of the last ACTION_DOWN on the mark view; moves are ignored until 20 ms after it.
	 */
	public long lasttouch = 0;
	/**
	 * Set on ACTION_DOWN in the mark view and cleared once a handle drag starts; it can also be
	 * set from outside through setTouching.
	 */
	public boolean isttouching = false;

	/**
	 * Timer thread that posts playback progress to the message handler.
	 */
	public class ProgressThread extends Thread {
		public boolean isCountUp = false;
		/**
		 * Volatile so a stop from another thread is seen by the loop. It is checked in the loop
		 * condition and again after each sleep, so a thread stopped mid-sleep posts nothing
		 * further.
		 */
		public volatile boolean isRunning = true;

		// Terminate play back thread
		public void stopThread() {
			this.isRunning = false;
		}

		// Set to count up or count down
		public void setCountUp(boolean isCountUp) {
			this.isCountUp = isCountUp;
		}

		public void run() {
			int msgProgress;
			// Ten steps of 100 ms, so a full run lasts about one second. Counting up posts 1
			// through 10; counting down posts 10 - (i + 1), which is 9 at i = 0 down to 0 at i =
			// 9.
			for (int i = 0; (isRunning && (i < 10)); i++) {
				try {
					Thread.sleep(100);
				} catch (Exception e) {
					e.printStackTrace();
				}
				msgProgress = i + 1;
				// Post progress while still running
				if (isRunning == true) {
					Message msg = new Message();
					msg.what = 20004;
					if (isCountUp == true) {
						msg.obj = msgProgress;
					} else {
						msg.obj = 10 - msgProgress;
					}
					messageHandler.sendMessage(msg); // MakeMsg
				}
			}
		}
	}

	/**
	 * Handle playback state changes.
	 * 
	 * @param isPlaying
	 *            playback active
	 */
	@Override
	public void onPlaybackChanged(boolean isPlaying) {
		// Each playback change restarts the timer thread, counting up when playback starts and
		// down when it stops.
		super.onPlaybackChanged(isPlaying);
		restartProgressThread(isPlaying);		
	}

	/**
	 * In mode 1 the mark view stops taking clicks and the line view takes them, so gestures fall
	 * through to the line view's pan listener; in any other mode the line view is not clickable.
	 */
	@Override
	public void onModeChanged(int mode) {
		super.onModeChanged(mode);

		if( mode == 1 ) {
			markView.setClickable(false);	
			lineView.setClickable(true);			
		} else {
			lineView.setClickable(false);
		}
	}

	// Restart timed playback thread
	public void restartProgressThread(boolean isPlaying) {

		// Both branches stop any running thread before starting a fresh one, so the previous
		// thread stops posting once it sees its flag.
		if (isPlaying) {
			if (progressThread != null) {
				progressThread.stopThread();
			}
			progressThread = new ProgressThread();
			progressThread.setCountUp(true);
			progressThread.start();
		} else {
			if (progressThread != null)
				progressThread.stopThread();
			progressThread = new ProgressThread();
			progressThread.setCountUp(false);
			progressThread.start();
		}
	}
	
	public static void setTouching(PwViewer pwViewer, boolean b){
		pwViewer.isttouching=b;
	}
	
	public PwViewer(Activity activity) {
		super(activity);
	}

	/**
	 * Returns the cached viewer for a side, creating it on first use. The single layout always
	 * uses the "viewer_left" key, so it shares its instance with the left side of the dual layout.
	 * Synchronized because the map is created and filled lazily.
	 */
	public static synchronized PwViewer getViewer(Activity activity, boolean isDualLayout, boolean leftSideActive) {
		if (viewers == null) viewers = new HashMap<String, PwViewer>();

		String key;
		if (isDualLayout) {
			key = leftSideActive ? "viewer_left" : "viewer_right";
		} else {
			key = "viewer_left";
		}

		PwViewer viewer = viewers.get(key);
		if (viewer == null) {
			viewer = new PwViewer(activity);
			viewers.put(key, viewer);
		}
		return viewer;
	}

	public static void clearViewers(){
		// Empties the cache so the next getViewer call builds new viewers; the static instance
		// field is left as it is.
		if(viewers != null ) viewers.clear();
	}	

	public void prepareDrawing(Message2 header) {
	}

	/**
	 * Clears all marks and hides the controls.
	 */
	@Override
	public void clearSelection() {
		// There is nothing to clear before a renderer is attached. Otherwise this removes every
		// item, resets the tagged flag so the next dashed item is not treated as a replacement,
		// and hides the controls.
		if (markView.renderer == null) return;		
		markView.renderer.clearItems();				
		markView.invalidate();
		markView.renderer.hasTagged = false;
		controlLayout.setVisibility(View.INVISIBLE);
	}

	/**
	 * Adds a mark to the layer and attaches touch handling for editing it.
	 */
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public void onMarkAdded(final GraphicItem item) {		
		// A report with no layer gets a fresh MarkLayer, attached to the mark view so that this
		// item and later frames share it.
		if (markView == null) return;
		if (report.body == null) {
			report.body = new MarkLayer();
			markView.setRenderer(report.body);
		}
		
		// A mark that arrives while an annotation or another item is still being placed is
		// dropped, and the touch listener below is not reinstalled.
		if (markView.topMarks != null) {
			// A text annotation is still being edited
			// do nothing here
			return;
		} else if (markView.topLabels != null) {
			// System is editing something
			// do nothing here
			return;
		} else {

			// At most four type 1 items may exist: with four already present, a fifth is refused
			// with a toast.
			if ((item.getType() == 1) && markView.renderer.countItems(1) >= 4) {
				Toast.makeText(
						activity,
						activity.getString(AppResources.StringIds.markLimitMessage),
						Toast.LENGTH_SHORT).show();
				return;
			}else if (item.getType() == 1){
				
				// A dashed item replaces the tagged one, a labelled item the grouped one, and a
				// filled item the rotated one, so only one of each kind is kept.
				if (markView.renderer.hasTagged && (((MeasureItem)item).isDashed())) {		
					GraphicItem taggedItem = markView.renderer.findTagged();
					if (taggedItem != null) {
						markView.renderer.removeItem(taggedItem);
						markView.renderer.hasTagged = false;						
					}
					
				} 
				
				if (markView.renderer.hasGrouped && (((MeasureItem)item).isLabelled())) {		
					GraphicItem grouped = markView.renderer.findGrouped();
					if (grouped != null) {
						markView.renderer.removeItem(grouped);
						markView.renderer.hasGrouped = false;						
					}
					
				} 
				
				if (markView.renderer.hasRotated && (((MeasureItem)item).isFilled())) {		
					GraphicItem rotated = markView.renderer.findRotated();
					if (rotated != null) {
						markView.renderer.removeItem(rotated);
						markView.renderer.hasRotated = false;						
					}
					
				}
			}
			
			markView.renderer.update();
			markView.renderer.addItem(item);
		}
		
		// Calibrates measurement items from the frame's PwData.
		if( item.getType() == 1 ) {
			MeasureItem mm = (MeasureItem)item;
			float offsetX = scanView.getOffsetX();
			mm.setScale2(offsetX);
			PwData cfmData = (PwData)report.header.data.get("pw_data");
			float prf = cfmData.prf;
			float c = 154000; // cm/s
			// Denominator of the Doppler equation: frequency scaled by 10^6, times 4, times the
			// cosine of the angle converted from degrees, so c * prf / l is the velocity at half
			// the PRF. For example, frequency 5, angle 0 and prf 4000 give l = 2e7, and 154000 *
			// 4000 / 2e7 = 30.8 cm/s.
			float l = (cfmData.frequency * 1000000f * 4f * (float)Math.cos((float) (cfmData.angle / 180f * Math.PI))); // 1/s	
			float cmPerPixel = (c * prf/l);	
			// That velocity spans half the motion view's height, so the ratio is velocity per
			// pixel; with the numbers above and a 400 px view it is 30.8 / 200 = 0.154.
			mm.setRatio(cmPerPixel / (motionView.getHeight()/2));
			// Horizontal scale: a scale factor of 1000 and prf 4000 give w = 1000 / 250 = 4, and
			// an 800 px wide motion view gives (800 - 160) / 4 = 160.
			float w = DeviceManager.getInstance().getScaleFactor()/(prf*0.0625f);
			mm.setOffsetRatio((motionView.getWidth()-160)/w);
			mm.setLineWidth(AppConfig.getLineWidth());
			mm.setLocked(frozen);
			if (mm.isNumeric()) {
				ScanView.forKey("BM_VIEW_DSCOR");
				mm.setScale2(offsetX);
			}
			// A dashed item becomes the item being placed and collects points from the following
			// touches; other items get bitmaps in their own mark style, plain and rotated.
			if(mm.isDashed()){
				markView.topLabels = mm;
				Bitmap touchIcon = USMarkView.getBitmap(4, false);
				Bitmap rotateIcon = USMarkView.getBitmap(4, false);
				markView.topLabels.onBitmapChanged(touchIcon, rotateIcon);
			}else{
				Bitmap touchIcon = USMarkView.getBitmap(mm.getMarkStyle(), false);
				Bitmap rotateIcon = USMarkView.getBitmap(mm.getMarkStyle(), true);				
				mm.onBitmapChanged(touchIcon, rotateIcon);
			}
			// Clears the current selection so the new item starts unselected.
			markView.bottomLabels = null;
			// A flow trace and a diameter line are linked whichever is added second: the trace
			// becomes the existing line's listener, or a new line takes the existing trace as its
			// listener.
			if(mm.isFilled()){
				FlowTrace flowTrace = (FlowTrace) mm;
				if(markView.renderer.findGrouped()!=null)
				((DiameterLine)markView.renderer.findGrouped()).setListener(flowTrace);
				markView.topLabels = null;
			}else if(mm.isLabelled()){
				DiameterLine diameterLine = (DiameterLine) mm;
				if(markView.renderer.findRotated()!=null)
				diameterLine.setListener((FlowTrace)markView.renderer.findRotated());
				markView.topLabels = null;
			}
					
			
		} else if (item.getType() == 2) {
			// A text annotation enters editing and blocks further marks until topMarks is cleared.
			markView.topMarks = (TextAnnotation) item;
			markView.topMarks.startEditing();	
			markView.bottomMarks = null;
		}
		markView.invalidate();
		markView.setClickable(true);
		
		
		// Replaces any listener installed by an earlier call. It always returns false, so whether
		// the mark view keeps the rest of a gesture depends on its clickable flag. The down branch
		// sets that flag before the view's own onTouchEvent runs: a clickable view consumes
		// ACTION_DOWN, and a non-clickable one lets the gesture fall through.
		markView.setOnTouchListener(new View.OnTouchListener() {				
				
				float startY;
						
				@Override
				public boolean onTouch(View v, MotionEvent event) {		
					final float x = event.getX(), y = event.getY();
					final PointF downPoint = new PointF(x, y);	
					// Points are shifted 0.7 * density, that is 7 mm, up and left of the finger so
					// the mark is not hidden under it; with density at 60 px the shift is 42 px.
					final PointF scaledPoint = new PointF((float) (x - density*0.7), (float) (y - density*0.7));
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:	
						
						isttouching=true;
							
						startY = event.getY();
																						
						if (markView.topLabels != null && !markView.topLabels.isComplete()) {						
							
							// Dashed items take the raw point. Numeric items accept the shifted
							// point only between the offset and 60% of the mark view's height.
							// Other items accept it only in the band from 70% of the root view's
							// height to its bottom, shifted down by the offset.
							if (markView.topLabels.isDashed()) {					
								markView.topLabels.addPoint(downPoint); // Dashed lines record points from start to finish process
							}else if (markView.topLabels.isNumeric()) {
								if (event.getY() > 0f + density*0.7f   && event.getY() < markView.getHeight() * 0.6f ) {									
									markView.topLabels.addPoint(scaledPoint);
									markView.invalidate();				
									// A completed item stops being the one in progress, and a
									// measurement under the point becomes the selection.
									if (markView.topLabels.isComplete()) {
										markView.topLabels = null;
									}
									GraphicItem target = markView.renderer.hitTest(scaledPoint);
									if (target != null && target.getType() == 1) {
										markView.bottomLabels = (MeasureItem) target;
									}
								}
							}else {
								if (event.getY() > rootView.getHeight() * 0.7f  + density*0.7f && event.getY() < rootView.getHeight() + density*0.7f) {
									markView.topLabels.addPoint(scaledPoint);
									markView.invalidate();
									if (markView.topLabels.isComplete()) {
										markView.topLabels = null;										
									}									
									GraphicItem target = markView.renderer.hitTest(scaledPoint);
									if (target != null && target.getType() == 1) {
										markView.bottomLabels = (MeasureItem) target;
									}
								}
							}
							
						} else {							
							// With nothing in progress the touch selects: the unshifted point is
							// hit-tested, and only a type 1 item becomes the selection.
							markView.renderer.update();
							markView.bottomLabels = null;
							GraphicItem target = markView.renderer.hitTest(downPoint);
							
							if (target != null) {
								if(target.getType()==1){
									markView.bottomLabels = (MeasureItem) target;
								}
								
							} else {
								markView.bottomLabels = null;
							}							
						}
						if(markView.bottomLabels !=null){
							
							// The close button sits at the top right of the selected item's hit
							// area; a box at x 100 with width 200 puts it at x 260, 10 px below
							// the box's top.
							if (markView.bottomLabels.isSelected()) {							
								closeButton.setX(markView.bottomLabels.getHitArea().x +markView.bottomLabels.getHitArea().width - 40);
								closeButton.setY(markView.bottomLabels.getHitArea().y + 10);
								closeButton.setVisibility(View.VISIBLE);
							}											
						}else{
							closeButton.setVisibility(View.INVISIBLE);
							
						}
						
						markView.invalidate();
						
						// The mark view stays clickable with a selection or a rightScale item.
						// Otherwise it is made non-clickable, unless an item is in progress that
						// is not a closed dashed AreaMeasureTool.
						if(markView.bottomLabels !=null){
							markView.setClickable(true);
							if (markView.bottomLabels.getSelectedHandle() != null) {					
								setControlsVisible(true);
							}
						}
						
						else if(markView.rightScale !=null){
							markView.setClickable(true);
						}
						
						else {
							
							setControlsVisible(false);
							if(markView.topLabels !=null){
								if(markView.topLabels.isDashed() && ((AreaMeasureTool) markView.topLabels).isClosed()){
									markView.setClickable(false);
								}
								
							}else {
								markView.setClickable(false);
							}					
						}
						
						lasttouch=System.currentTimeMillis();
						break;
					case MotionEvent.ACTION_MOVE:
						
						long ct = System.currentTimeMillis();
						long dist=ct-lasttouch;
						// Moves within 20 ms of the down event are skipped; lasttouch is set only
						// on ACTION_DOWN, so later moves all pass.
						if(dist>20){							
							if(markView.bottomLabels!=null){
								if(markView.bottomLabels.getSelectedHandle() !=null){									
									isttouching=false;																					
									// Numeric items move the selected handle directly within the
									// upper band. Other items go through setHandlePosition only
									// inside the lower band, 10 px short of its bottom, and within
									// the root view's width.
									if (markView.bottomLabels.isNumeric()) {
										if (event.getY() > 0f + density*0.7f && event.getY() < markView.getHeight() * 0.6f  + density*0.7f) {
											MeasureItem.Handle handle = markView.bottomLabels.getSelectedHandle();										
											handle.x = (float) (event.getX()-density*0.7);
											handle.y = (float)(event.getY()-density*0.7);
											markView.invalidate();
										}
									
									} else {
										if (event.getY() > rootView.getHeight()  * 0.7f  + density*0.7f && event.getY() < rootView.getHeight() +density*0.7f - 10 && event.getX() > 0f +density*0.7f && event.getX() < rootView.getWidth()) {
											markView.bottomLabels.setHandlePosition((float) (event.getX()-density*0.7), (float) (event.getY()-density*0.7));								
											markView.invalidate();
										}
									}
								}
							}else if(markView.rightScale !=null){
								
								markView.rightScale.setHandlePosition((float) (event.getX()-density*0.7), (float) (event.getY()-density*0.7));								
								markView.invalidate();								
							}
						}
						
						break;
					case MotionEvent.ACTION_UP:
						
						// Releases above 60% of the root view's height, or below its bottom, both
						// shifted by the offset, end the gesture without closing anything.
						if (event.getY() < rootView.getHeight() * 0.6f  + density*0.7f) {		
							return false;
						}			
							
						if (event.getY() > rootView.getHeight() + density*0.7f) {
							return false;
						}
						
						// Releasing finishes a dashed area: the raw release point is added, the
						// area is closed, and nothing stays in progress.
						if(markView.topLabels != null && markView.topLabels.isDashed()){
							PointF upPoint = new PointF(event.getX(), event.getY()); 
							markView.topLabels.addPoint(upPoint);
							((AreaMeasureTool)markView.topLabels).close();
							markView.topLabels = null;                       									
						}
						break;
					}
					return false;
			 
			}
		});
		
	}
	// View setup
	@Override
	public void onInflate(Activity activity) {
		this.activity = activity;
		// Every view this class uses is looked up here, so onInflate must run before frames, marks
		// or clicks arrive.
		this.rootView = activity.getLayoutInflater().inflate(AppResources.LayoutIds.pwViewer, null);
		this.imageView = (USImageView) rootView.findViewById(AppResources.ViewIds.imageView);
		this.previewImage = (ImageView) rootView.findViewById(AppResources.ViewIds.previewImage);
		this.motionView = (USPWMotionView) rootView.findViewById(AppResources.ViewIds.motionView);
		this.lineView = (USPWLineView) rootView.findViewById(AppResources.ViewIds.lineView);
		this.markView = (USMarkView) rootView.findViewById(AppResources.ViewIds.markView);		
		this.controlLayout = ((RelativeLayout) rootView.findViewById(AppResources.ViewIds.controlLayout));
		this.upButton = (USImageButton) rootView.findViewById(AppResources.ViewIds.upButton);
		this.leftButton = (USImageButton) rootView.findViewById(AppResources.ViewIds.leftButton);
		this.deleteButton = (ImageButton) rootView.findViewById(AppResources.ViewIds.deleteButton);
		this.rightButton = (USImageButton) rootView.findViewById(AppResources.ViewIds.rightButton);
		this.downButton = (USImageButton) rootView.findViewById(AppResources.ViewIds.downButton);
		this.extraButtonA = (USImageButton) rootView.findViewById(AppResources.ViewIds.extraButtonA);
		this.extraButtonB = (USImageButton) rootView.findViewById(AppResources.ViewIds.extraButtonB);
		this.closeButton = (ImageButton) rootView.findViewById(AppResources.ViewIds.closeButton);
		this.annotationText = (EditText) rootView.findViewById(AppResources.ViewIds.annotationText);
		
		density  = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 10, activity.getResources().getDisplayMetrics());
		
		// Listeners are attached only after the views are found; they read density later, at touch
		// time.
		setupLineTouchListener();
		setButtonListeners();		
	}
	@SuppressLint("ClickableViewAccessibility")
	public void setupLineTouchListener() {
		lineView.setClickable(true);
		lineView.setOnTouchListener(new View.OnTouchListener() {
			int startPX;
			int startPY;
			int startZoom;
			int offset;
			int direction;
			float downX;
			float downY;
			boolean touch = false;
			@Override
			public boolean onTouch(View v, MotionEvent e) {
				switch (e.getAction()) {
				case MotionEvent.ACTION_DOWN:
					Message msg = new Message();
					int[] loc = new int[2];
					imageView.getLocationOnScreen(loc);
					// Sends one message code when the image view's left edge lies in the right
					// half of screenView, and another otherwise.
					if (loc[0] >= screenView.getWidth() / 2) {
						msg.what = 8197;
					} else {
						msg.what = 8196;
					}
					eventHandler.sendMessage(msg);

					// Pan at the start of the drag; each move sets the pan from these values, not
					// from the previous move.
					startPX = AppConfig.getPanX();
					startPY = AppConfig.getPanY();
					startZoom = AppConfig.getZoom();
					downX = e.getX();
					downY = e.getY();

					touch = true;
					break;
				case MotionEvent.ACTION_MOVE:
					float x = e.getX(), y = e.getY();
					PointF endPoint = new PointF(downX, downY);					
					endPoint = scanView.mapPointTo(endPoint, direction);
					PointF mPoint = new PointF(x, y);
					mPoint = scanView.mapPointTo(mPoint, direction);
					// Both points go through mapPointTo, so the pan offset is the drag in mapped
					// coordinates; startPX 10 and a mapped drag of 25 px give pan X 35.
					int mx = (int) (mPoint.x - endPoint.x);
					int my = (int) (mPoint.y - endPoint.y);
					AppConfig.setPanX(startPX + mx);
					AppConfig.setPanY(startPY + my);
					break;
				case MotionEvent.ACTION_UP:
					touch = false;
					break;
				case MotionEvent.ACTION_CANCEL:
					touch = false;
					break;
				}
				return false;
			}
		});
	}

	@Override
	public boolean isZoomable() {
		return true;
	}

	@Override
	public boolean hasOverlay() {
		return true;
	}
	
	
	//Control   /////////////////////////////////////////////////////////////////
	
	public void setButtonListeners() {
		this.upButton.setOnClickListener(this);
		this.leftButton.setOnClickListener(this);
		this.deleteButton.setOnClickListener(this);
		this.rightButton.setOnClickListener(this);
		this.downButton.setOnClickListener(this);
		this.closeButton.setOnClickListener(this);
		this.extraButtonA.setOnClickListener(this);
		this.extraButtonB.setOnClickListener(this);	
	}
	
	/**
	 * Hiding also hides both extra buttons; showing reveals only the layout and leaves their
	 * visibility as it was.
	 */
	public void setControlsVisible(boolean visible) {
		if (visible) {
			controlLayout.setVisibility(View.VISIBLE);
		} else {
			controlLayout.setVisibility(View.INVISIBLE);
			extraButtonA.setVisibility(View.INVISIBLE);
			extraButtonB.setVisibility(View.INVISIBLE);

		}
	}
	
	
	/**
	 * Each control reacts to its own id or its Alt id. Arrows move the selected handle 2 px per
	 * tap; left stops once x is 10 or less, right once x reaches the mark view's width minus 200,
	 * and down once y reaches its height minus 60.
	 */
	@Override
	public void onClick(View view) {
		
			//up
		if (view.getId() == AppResources.ViewIds.upButton || view.getId() == AppResources.ViewIds.upButtonAlt) {
			
			if( markView.bottomLabels != null ) {
				MeasureItem.Handle handle = markView.bottomLabels.getSelectedHandle();
				if( handle != null ) {
					handle.y -= 2;
					markView.invalidate();
				}								
			}
			
		} else if (view.getId() == AppResources.ViewIds.leftButton || view.getId() == AppResources.ViewIds.leftButtonAlt) {
			
			// A handle at x = 11 moves to 9; at x = 10 it no longer moves.
			if( markView.bottomLabels != null && markView.bottomLabels.getSelectedHandle() != null && markView.bottomLabels.getSelectedHandle().x >10) {
				MeasureItem.Handle handle = markView.bottomLabels.getSelectedHandle();
				if( handle != null ) {
					handle.x -= 2;
					markView.invalidate();
				}								
			}
		}
		
		else if( view.getId() == AppResources.ViewIds.deleteButton || view.getId() == AppResources.ViewIds.deleteButtonAlt){
			
			// Deselects the item after calling update() on it; the item stays in the layer, since
			// removal happens through the close button.
			if( markView.bottomLabels != null ) {
				markView.bottomLabels.update();
				markView.bottomLabels = null;
				setControlsVisible(false);
				markView.invalidate();
				return;
			}
		} 
		
		else if (view.getId() == AppResources.ViewIds.rightButton || view.getId() == AppResources.ViewIds.rightButtonAlt) {

			if( markView.bottomLabels != null && markView.bottomLabels.getSelectedHandle() != null && markView.bottomLabels.getSelectedHandle().x < markView.getWidth()-200) {
				MeasureItem.Handle handle = markView.bottomLabels.getSelectedHandle();
				if( handle != null ) {					
					handle.x += 2;
					markView.invalidate();
				}						
			}
		}
		
		else if (view.getId() == AppResources.ViewIds.downButton || view.getId() == AppResources.ViewIds.downButtonAlt) {
				
			if( markView.bottomLabels != null  && markView.bottomLabels.getSelectedHandle() != null && markView.bottomLabels.getSelectedHandle().y < markView.getHeight()-60) {
				MeasureItem.Handle handle = markView.bottomLabels.getSelectedHandle();
				if( handle != null ) {
					handle.y += 2;
					markView.invalidate();
				}								
			}
		}
		
		else if (view.getId() == AppResources.ViewIds.closeButton || view.getId() == AppResources.ViewIds.closeButtonAlt) {
			// Removes the selected measurement first; only when none is selected does it remove
			// the annotation held in bottomMarks and reset the annotation field.
			if (markView.bottomLabels != null) {	
				markView.renderer.removeItem(markView.bottomLabels);
				markView.bottomLabels = null;
				closeButton.setVisibility(View.INVISIBLE);
				markView.invalidate();
				controlLayout.setVisibility(View.INVISIBLE);				
				return;
			}
			if (markView.bottomMarks != null) {	
				markView.renderer.removeItem(markView.bottomMarks);
				annotationText.setHint("Annotate");
				annotationText.setVisibility(View.INVISIBLE);
				closeButton.setVisibility(View.INVISIBLE);
				markView.invalidate();
				
				return;
			}
			
		}
			
	}
	
	
	///////////////////////////////////////////////////////////////////////////////////
	@Override
	public void onFrame(ReportBundle report) {
		// Skips frames until the image view has been laid out, since its size sets the scan view's
		// size.
		if (imageView == null || imageView.getWidth() == 0) return;
		this.report = report;
		Message2 header = report.header;

		// Drawing happens only when setSize returns true.
		if (scanView.setSize(imageView.getWidth(), imageView.getHeight())) {
			

			prepareDrawing(header);	
			// The spectrum display the frame carries, and its gate on the image.
			if (report.payload != null) {
				motionView.setData(report, true);
			}
			lineView.setData(report, true);
			imageView.renderTo(report, scanView, false, false);
			Bitmap bmp = scanView.getImage();
            
			float dw = bmp.getWidth();
			float dh = bmp.getHeight();
			float vw = previewImage.getWidth();
			float vh = previewImage.getHeight();
					
			
			// The preview is scaled to fill its view: an 800x600 image in a 200x150 view uses 0.25
			// on both axes. Before layout the view's size is 0, and this step is skipped.
			if (vh > 0 && vw > 0) {
				Matrix matrix = new Matrix();			
				matrix.setScale(vw/dw, vh/dh);
				Bitmap cropBitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
				previewImage.setImageBitmap(cropBitmap);
			}
			
			
			// Attaches the frame's mark layer so the marks follow the current report.
			if (this.report.body != null) {				
				markView.setRenderer(this.report.body);																				
			}			
		}
	}

	@Override
	public void onMarkLayerReset(MarkLayer layer) {
		// Places the shared MarkGroup box, 180 x 70 dp, 20 px from the right and top edges; at 2
		// px per dp and width 1080 it is 360 x 140 at x 700.
		int width = markView.getWidth();
		markView.getHeight();
		float w = 180 * MyApplication.getDipToPx();
		float h = 70 * MyApplication.getDipToPx();
		MarkGroup.setSharedBounds(new MeasureItem.HitBox(
				width - w - 20, 20, w, h));
		markView.setRenderer(layer);
		setControlsVisible(false);
		closeButton.setVisibility(View.INVISIBLE);
	}

	
	///////////////////////////////////////////////////////////////////////////////
}// Main Class
