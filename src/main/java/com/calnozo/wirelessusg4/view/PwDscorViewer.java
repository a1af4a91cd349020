/*
 * An Android viewer for PW report frames, cached one per screen side in a static map. It draws
 * each frame into an image view and a scaled preview. Users place measurement and text marks on an
 * overlay using touch and the arrow buttons. When the mode switches to 0 and DSC is enabled, a
 * background thread builds a spectrum curve from the payload, then searches for the vessel around
 * the PW cursor with VesselFlow. Results reach the UI thread through the handler, where setAngle
 * stores the normalized angle, redraws and rescales marks. onInflate must run first, because every
 * listener uses the views it looks up.
 */
package com.calnozo.wirelessusg4.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mimero.jni.VesselFlow;
import com.mimero.measurekit.USMarkView;
import com.calnozo.wirelessusg4.AppConfig;
import com.calnozo.wirelessusg4.AppResources;
import com.calnozo.wirelessusg4.MyApplication;
import com.calnozo.wirelessusg4.USImageButton;

import app.wifi.stream.DeviceManager;
import app.dicom.BitmapUtil;
import g5.GeometryUtils;
import app.measure.AreaMeasureTool;
import app.measure.ArrowLine;
import app.measure.CurveMeasure;
import app.measure.GraphicItem;
import app.measure.MarkGroup;
import app.measure.MarkLayer;
import app.measure.MeasureItem;
import app.measure.TextAnnotation;
import app.dsc.BData;
import app.dsc.Message2;
import app.dsc.PwData;
import app.model.AppSettings;
import app.model.ReportBundle;

import java.util.HashMap;
import java.util.Map;

public class PwDscorViewer extends BaseImageView2 implements 
    View.OnClickListener {
	
	public static PwDscorViewer instance;
	
	public static final String VIEW_TAG = "PW_VIEW_DSCOR";
	/**
	 * Side key to viewer, created on first use by getInstance and emptied by clearInstances.
	 */
	public static Map<String, PwDscorViewer> viewers;
	
	
	// ========================================================================
	// View components
	// ========================================================================
	
	public RelativeLayout controlPanel;
	/**
	 * These arrow buttons nudge the selected handle of markView.bottomLabels by 2 pixels per
	 * click. Like the other controls, they are looked up in onInflate.
	 */
	public USImageButton upButton, leftButton, rightButton, downButton;
	public ImageButton deleteButton;
	public USImageButton confirmButton, cancelButton;
	public ImageButton removeButton;
	/**
	 * Floating editor laid over the text annotation being edited. renderView copies its text, size
	 * and text size back into the annotation.
	 */
	public EditText annotationEdit;
	public TextView infoText;
	
	/**
	 * Samples returned by VesselFlow.GenCurve in computeCurve. It is null after mode 1, after
	 * other non-zero modes, and after a failed generation. The background thread in onModeChanged
	 * indexes it by the x positions that findSD returns.
	 */
	public int[] curveData;
	
	
	// ========================================================================
	// State flags and counters
	// ========================================================================
	
	@SuppressLint("HandlerLeak")
	public Handler handler;
	/**
	 * The running TimerThread. restartTimer cancels it before replacing it.
	 */
	public TimerThread timer = null;
	/**
	 * Number of fingers down in touch mode 0. Pinch positions are captured only when this reaches
	 * exactly 2.
	 */
	public int pointerCount;
	public long lastTouchTime = 0;
	/**
	 * Time of the last handled cursor drag. Drags arriving within 20 ms of it are ignored.
	 */
	public long lastMoveTime;
	
	public float touchDownX, touchDownY;
	public float firstTouchX, firstTouchY, secondTouchX, secondTouchY;
	
	/**
	 * Distance between the two fingers when the second one lands.
	 */
	public float pinchStartDistance;
	public float dragOffset;
	
	/**
	 * Pixel length of 10 millimetres, from COMPLEX_UNIT_MM. Touch code offsets handles by 0.7 of
	 * it so that a handle sits up and to the left of the finger.
	 */
	public float tenDp;
	
	/**
	 * Set on every press of the mark view and cleared once a selected handle starts being dragged.
	 */
	public boolean dragging = false;
	
	// Message constants
	public final int MSG_INVALIDATE = 61001;
	/**
	 * Its msg.obj must hold an Integer angle in degrees, which the handler unboxes.
	 */
	public final int MSG_APPLY_ANGLE = 62001;
	/**
	 * Angle at which marks were last rescaled. setAngle rescales again only after a change of at
	 * least one degree.
	 */
	public float lastAngle = 0;
	
	
	/**
	 * Returns (and creates if necessary) the PW viewer for the requested side.
	 */
	public static synchronized PwDscorViewer getInstance(
	        Activity activity, boolean dual, boolean first) {
	    
	    // The method is synchronized, so two first callers cannot each build their own map.
	    if (viewers == null) {
	        viewers = new HashMap<String, PwDscorViewer>();
	    }
	    
	    // Single mode and the first side of dual mode share "viewer_left", so both get the same
	    // viewer.
	    String key = "viewer_left";
	    
	    if (dual) {
	        if (first) key = "viewer_left";
	        else
	            key = "viewer_right";
	    }
	    
	    PwDscorViewer viewer = viewers.get(key);
	    if (viewer == null) {
	        key.startsWith("BM_VIEW_DOUBLE_DSCOR");
	        // The activity is used only on creation; later calls for the same key return the
	        // cached viewer whatever activity they pass.
	        viewer = new PwDscorViewer(activity);
	        viewers.put(key, viewer);
	    }
	    return viewer;
	}
	
	
	public static void clearInstances() {
	    // Only the cache is emptied, so the next getInstance builds fresh viewers.
	    if (viewers != null) viewers.clear();
	}
	
	
	public PwDscorViewer(Activity activity) {
		super(activity);
		// The no-argument Handler binds to the Looper of the constructing thread. Construction
		// must therefore happen on the main thread, since messages touch views.
		this.handler = new Handler() {
			
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				
				switch (msg.what) {
				case MSG_INVALIDATE:
					markView.invalidate();
					break;
				case MSG_APPLY_ANGLE:
				    // The cast fails if msg.obj is not an Integer, and unboxing fails on null.
				    int angle = (Integer)(msg.obj);
					setAngle(angle, true);
					break;
				default:
					break;
				}
			}
			
		};
	}
	
	
	
	/**
	 * Restarts the timer thread whenever the freeze state changes.
	 * @param freeze
	 */
	@Override
	public void onPlaybackChanged(boolean freeze) {
		super.onPlaybackChanged(freeze);
		
		// Every freeze change starts a fresh ten-step timer, whatever the previous state was.
		restartTimer(freeze);
		
	}
	
	
	@Override
	public void onModeChanged(int mode) {
		super.onModeChanged(mode);
		
		// The image view learns the mode before any curve work starts.
		imageView.setMode(mode);
		
		if (mode == 1) {
		    rootView.getResources().getString(AppResources.StringIds.SCAN_START);
		    // Mode 1 drops the curve so handle placement cannot read stale samples.
		    curveData = null;
		} else if (mode == 0) {
		    
            rootView.getResources().getString(AppResources.StringIds.SCAN_STOP);
            
            // The curve and the vessel search run only when DSC is enabled in AppConfig.
            if (AppConfig.isDscEnabled()) {
                
                final CurveMeasure curve = new CurveMeasure();
                // The measure is offered to onMarkAdded before the curve exists, so the thread
                // below can fill in its handles. onMarkAdded may refuse it, for example when four
                // type-1 marks already exist, yet the handles are still set on this object.
                this.onMarkAdded(curve);
                
                // Compute the curve in the background and place the curve handles on it
                new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        
                        // computeCurve fills curveData and returns false when there is no PW data
                        // or GenCurve gives null. In that case nothing else runs.
                        if (!computeCurveTask(PwDscorViewer.this)) return;
                        
                        // point[0] and point[1] are used as x indices into curveData. The array
                        // from findPeak becomes the curve's own data.
                        int[] point      = VesselFlow.findSD();
                        int[] pointPeak  = VesselFlow.findPeak();
                                                
                        if (curve == null || point == null ||  curveData == null) return;
                        
                        // The curve strip is the image width less 160 pixels by 30% of the image
                        // height. With width 1000 and scale factor 840, wratio is 1.0. With height
                        // 800, hratio is 240/128 = 1.875, so a sample of 64 maps to 120 pixels.
                        float wid = imageView.getWidth() - 160;
                        float het = imageView.getHeight() * 0.3f;
                        
                        float wratio = wid / DeviceManager.getInstance().getScaleFactor();
                        // Sample values are treated as spanning 0 to 128 over the strip height.
                        float hratio = het / 128;
                        
                        PointF pt1 = new PointF(point[0] * wratio, curveData[point[0]] * hratio);
                        PointF pt2 = new PointF(point[1]    * wratio, curveData[point[1]] * hratio);
                        
                        
                        // Adding 70% of the mark view height drops each handle into the bottom
                        // strip. With a mark view 800 high, the 120-pixel example lands at y 680.
                        MeasureItem.Handle h0 = new MeasureItem.Handle(
                                pt1.x, pt1.y + markView.getHeight() * 0.7f, curve.getMarkStyle());
                        MeasureItem.Handle h1 = new MeasureItem.Handle(
                                pt2.x, pt2.y + markView.getHeight() * 0.7f, curve.getMarkStyle());
                        
                        curve.startHandle = h0;
                        curve.endHandle   = h1;
                        
                        curve.setCurveData(pointPeak);
                        
                        // locateTarget also runs on this background thread; it reaches the views
                        // only by posting handler messages.
                        locateTarget();
                    }
                }.start();
            }
		    
		} else {
		    curveData = null;
		}
	}
	

	
	/**
	 * Stores the editor text into the annotation being edited, then hides the editor.
	 */
	public void  renderView() {
		
	    // Acts only while a text annotation is being edited; otherwise the call does nothing.
	    if (markView.bottomMarks != null) {
	    	String str = annotationEdit.getText().toString();
	    	
			markView.bottomMarks.setText(str);
			
			// The editor's on-screen size and text size are copied so the drawn annotation matches
			// what the user typed in.
			int width = annotationEdit.getWidth();
            int height = annotationEdit.getHeight();
            MeasureItem.HitBox bound = markView.bottomMarks.getBounds();
            bound.width = width;
            bound.height = height;
            markView.bottomMarks.setBounds(bound);
            float textSize = annotationEdit.getTextSize();
            markView.bottomMarks.setTextSize(textSize);
            
			// Clearing bottomMarks ends the edit, so a second call does nothing.
			this.markView.bottomMarks = null;
			
			// The editor is emptied so the next annotation starts blank.
			annotationEdit.setText("");
		    annotationEdit.setVisibility(View.INVISIBLE);
		    removeButton.setVisibility(View.INVISIBLE);
		}
		
	}
	
	/**
	 * Searches for a vessel near the PW cursor. It cuts a box from the current bitmap around the
	 * rotated cursor centre and passes it to VesselFlow.setROI. A found vessel becomes the start
	 * and end handles of the mirrored curve measure, and its angle is posted to setAngle. If the
	 * search fails, a short segment along the PW line is used instead.
	 */
	private void locateTarget() {
	    // Pixel spacing converts physical lengths into pixels. With a spacing of 0.2, the 10-unit
	    // margin below becomes 50 pixels, so the box is at most 100 by 100.
	    final float ratio = BaseImageView2.scanResult.getPixelSpacing();
        
        BData bData = (BData) report.header.data.get("b_data");
        PwData pwData = (PwData) report.header.data.get("pw_data");
        
        int i, j, left, right, width, height, top, bottom, dy;
        int xCenter, yCenter, imageWidth;
        int xStart, xEnd;
        
        PointF p0, p1, p2, ps, pe;
        
        // Both B and PW data are required; without either the method returns silently.
        if (pwData == null || bData == null) return;
        
        imageWidth = bData.width;
        
        Bitmap image = imageView.currentBitmap;
        
        // The whole bitmap is copied once so pixels can be read as data[row * width + column].
        int [] data = new int[image.getWidth() * image.getHeight()];
        image.getPixels(data, 0, image.getWidth(), 0, 0,
                image.getWidth(), image.getHeight());
        top = pwData.top;
        bottom = pwData.bottom;
        float column = pwData.width;
        
        // Gate height in source rows. It later sets the cursor's upward shift and the tolerance
        // band.
        dy = bottom - top;
        
        // Top of the PW line in image coordinates; it serves as the rotation pivot.
        p0 = new PointF(column, 0);
        p0 = BaseImageView2.scanResult.toImagePoint(p0);
        
        // The gate middle is truncated, so top 100 and bottom 131 give 115.
        float yMiddle = (int)((top + bottom) / 2.0);
        p1 = new PointF(column, yMiddle);
        p1 = BaseImageView2.scanResult.toImagePoint(p1);
        
        // Cursor centre rotated around the top of the PW line
        p2 = GeometryUtils.rotatePoint(p1, pwData.rotation, p0);
        
        
        final float MIN_DY = (int)(10 / ratio);
        
        int y0 = (int)(p2.y - MIN_DY);
        p1 = new PointF(column, 0);
        p1 = BaseImageView2.scanResult.toImagePoint(p1);
        // The box may not start above the image point of source row 0 in this column.
        if (y0 < p1.y) y0 = (int)p1.y;
        
        int y1 = (int)(p2.y + MIN_DY);
        p1 = new PointF(column, 500);
        p1 = BaseImageView2.scanResult.toImagePoint(p1);
        // The box may not extend below the image point of source row 500.
        if (y1 > p1.y) y1 = (int)p1.y;
        
        left = (int)(p2.x - MIN_DY);
        right = (int)(p2.x + MIN_DY);
        
        p1 = new PointF(0, yMiddle);
        p1 = BaseImageView2.scanResult.toImagePoint(p1);
        // Horizontal limits come from the image x positions of source columns 0 and imageWidth -
        // 1.
        if (left < p1.x) left = (int)p1.x;
        
        p1 = new PointF(imageWidth - 1, yMiddle);
        p1 = BaseImageView2.scanResult.toImagePoint(p1);
        if (right > p1.x) right = (int)p1.x;
        
        width = right - left;
        height = y1 - y0;
        
        // The centre is made relative to the box's top-left corner, as setROI expects.
        xCenter = (int)(p2.x - left);
        yCenter = (int)(p2.y - y0);
        
        // important check...
        if (xCenter >= width) xCenter = width - 2;
        if (xCenter < 0) xCenter = 1;
        
        // The loop fills exactly width times height bytes, one row of the box after another.
        byte[] buf = new byte[width * height];
        
        int p;
        int offset = 0;
        
        int tempWidth = imageView.currentBitmap.getWidth();
        // Only the low 8 bits of each ARGB pixel are kept, which is the blue channel. Every pixel
        // of the box is written in row order, so buf holds the box as width by height values.
        for (j = y0; j < y1; j++) {
            for (i = left; i < right; i++) {
                p = data[j*tempWidth+i];
                buf[offset] = (byte)p;
                offset++;
            }
        }
        
        // Returns whether a vessel was found around the centre inside the box.
        boolean result = VesselFlow.setROI(
                buf, width, height, xCenter, yCenter);
        VesselFlow.dealloc();
        if (result) {
            int xStart0 = VesselFlow.getStartCenterX();
            int yStart0 = VesselFlow.getStartCenterY();
            int xEnd0 = VesselFlow.getEndCenterX();
            int yEnd0 = VesselFlow.getEndCenterY();
            
            // Box-relative results are moved back to image coordinates by adding the box origin.
            xStart = xStart0 + left;
            yStart0 = y0 + yStart0;
            xEnd = xEnd0 + left;
            yEnd0 = y0 + yEnd0;
            
            ps = new PointF(xStart, yStart0);
            pe = new PointF(xEnd, yEnd0);
            
            
            // The native angle is in radians and is truncated to whole degrees, so π/3 gives 60.
            int angle = (int)(VesselFlow.getAngle() / Math.PI * 180);
            
            // Java's % keeps the sign of the dividend. Angle 60 gives -120, which folds to 60;
            // angle 150 gives -30. The folded direction only picks the rotation in scan mode 5:
            // positive gives 2, otherwise 4.
            int direction = (0 - (180 - angle)) % 180;
            if (direction < -90) direction = 180 + direction;
            if (direction > 90) direction = direction - 180;
            
            if (direction <= -90) direction = -85;
            if (direction >= 90) direction = 85;
            
            if (AppConfig.getScanMode() == 5) {
                if (direction > 0){
                    AppConfig.setRotation(2);
                }
                
                else {
                    AppConfig.setRotation(4);
                }
            }
            
            // The vessel midpoint in screen coordinates, raised by half the gate height.
            p0 = new PointF((xEnd + xStart) / 2f, (yEnd0 + yStart0) / 2f);
            p0 = BaseImageView2.scanResult.toScreenPoint(p0);
            p0.y -= dy / 2f;
            
            // The cursor Y is replaced only when p2.y lies strictly within two gate heights of the
            // top. With top 100 and dy 30, that means between 40 and 160.
            if (p2.y > top - 2 * dy && p2.y < top + 2 * dy) {
                AppConfig.setCursorY((int)p0.y);
            }
            
            // The raw angle goes to the UI thread, where setAngle folds it against the PW
            // rotation.
            Message msg = new Message();
            msg.what = MSG_APPLY_ANGLE;
            msg.obj = Integer.valueOf(angle);
            handler.sendMessage(msg);
            
        } else {
            // Fallback half-length of 2.5 physical units in pixels; a spacing of 0.25 gives 10
            // pixels.
            float step = 2.5f / ratio;
            
            width = pwData.width;
            i = (int)((pwData.top + pwData.bottom) / 2.0f);
            
            PointF start = BaseImageView2.scanResult.mapPoint(new PointF(width, i - step), (int) pwData.rotation);
            PointF end = BaseImageView2.scanResult.mapPoint(new PointF(width -2, i + step), (int) pwData.rotation);
            
            ps = start;
            pe = end;
        }
        
        
        // Handles belong to whatever measure findMirrored returns. With none, the method stops
        // here, though an angle message may already be queued.
        CurveMeasure item = (CurveMeasure) this.markView.renderer.findMirrored();
        if (item == null) return;
        
        MeasureItem.Handle h0 = new MeasureItem.Handle(
                ps.x, ps.y, item.getMarkStyle());
        MeasureItem.Handle h1 = new MeasureItem.Handle(
                pe.x, pe.y, item.getMarkStyle());
        
        item.startPoint = h0;
        item.endPoint   = h1;
        
        Message msg = new Message();
        // The redraw is posted so the invalidate runs on the handler's thread.
        msg.what = MSG_INVALIDATE;
        handler.sendMessage(msg);
	}
	
	
	
	/**
	 * Shifts DSC curve to fit the correct DSC mode
	 */
	private int[] shiftCurve(int[] curve, int n, int mode) {
	    int i, j, shift = 0;
	    int bias;
	    int[] dsc = null;
	    
	    // Number of full 128-sample columns. When n is not a multiple of 128, the tail of dsc
	    // stays zero and is copied back as zeros.
	    bias = n / 128;
	    
	    // Mode 0 gives a shift of 64, mode 1 gives 96, mode 3 gives 32 and mode 4 gives 64. Mode 2
	    // and any other value keep the shift at 0 and return the curve untouched.
	    switch (mode) {
	    case 0:
            shift = (int)(128 * 2.0 / 4);
            break;
            
	    case 1:
	        shift = (int)(128 * 3.0 / 4);
            break;
            
	    case 3:
	        shift = (int)(128 * 1.0 / 4);
            break;
            
	    case 4:
	        shift = (int)(128 * 2.0 / 4);
            break;
            
	    case 2:
            // No shift
            break;
	    }
        
	    if (shift != 0) {
	        dsc = new int[n];
	        
            // Each column is rotated right by shift. With shift 32, output 0 takes input 96, and
            // input 0 lands at output 32.
            for (j = 0; j < bias; j++) {
                for (i = 0; i < shift; i++) {
                    dsc[j*128+i] = curve[j*128+(128-shift)+i];
                }
                
                for (i = 0; i < 128 - shift; i++) {
                    dsc[j*128+i+shift] = curve[j*128+i];
                }
            }
            
            // The result is written back into the caller's array, which is also the return value.
            System.arraycopy(dsc, 0, curve, 0, curve.length);
	    }
	    
	    
	    return curve;
	}
	
	
	
	/**
	 * Stops the running timer and starts a new one, counting up when freeze
	 * is set and down otherwise.
	 * @param freeze
	 */
	public void restartTimer(boolean freeze) {
		if (freeze == true) {
			// cancel only clears a flag. The old thread exits after its current sleep without
			// posting again.
			if (timer != null) timer.cancel();
			timer = new TimerThread();
			timer.setDirection(true);
			timer.start();
		} else {
			if (timer != null) timer.cancel();
			timer = new TimerThread();
			timer.setDirection(false);
			timer.start();
		}
		
	}

	
	
	// ========================================================================
	// MarkView and general event
	// ========================================================================
	
	/**
	 * Posts ten steps, 100 ms apart, to the handler.
	 */
	public class TimerThread extends Thread {
		public boolean forward = false;
		public boolean running = true;
		
		public void cancel() {
			running = false;
		}
		
		public void setDirection(boolean forward) {
			this.forward = forward;
		}
		
		@Override
		public void run() {
			
			int count = 0;
			
			
			// At most ten steps, each after a 100 ms sleep, for about one second in total.
			while (running && count < 10) {
				try {
					Thread.sleep(100);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				count ++;
				
				// Checked again after sleeping so a cancelled timer posts nothing more.
				if (!running) break;
				
				Message msg = new Message();
				msg.what = 20004;
				// Forward timers send 1 to 10; backward timers send 9 down to 0.
				if (forward) {
					msg.obj = Integer.valueOf(count);
				} else {
					msg.obj = Integer.valueOf(10 -count);
				}
				handler.sendMessage(msg);
			}
		}
	}

	
	public void bindButtons() {
		// Every button routes to onClick. The fields must already be set by onInflate, or these
		// calls fail.
		upButton.setOnClickListener(this);
		leftButton.setOnClickListener(this);
		deleteButton.setOnClickListener(this);
		rightButton.setOnClickListener(this);
		downButton.setOnClickListener(this);
		removeButton.setOnClickListener(this);
		confirmButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
	}
	
	/**
	 * Sets on touch listener for measurements
	 */
	@SuppressLint("ClickableViewAccessibility")
	public void bindTouchListener() {
		
		imageView.setClickable(true);
		imageView.setOnTouchListener(new View.OnTouchListener() {
			
			// Cursor position and angle captured at touch-down. Moves add offsets to this
			// snapshot, so they do not pile up.
			public int cursorX, cursorY; // cursor position when the drag started
			public int angle;
			public int reserved;
			// Nothing in this listener assigns it, so toSourcePoint receives 0.
			public int rotation;
			public float x, y;
			public boolean moving = false; // move flag
			
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				// Touch mode 0 only counts fingers for a pinch; other modes drag the PW cursor.
				if (BaseImageView2.touchMode == 0) {
					switch (event.getActionMasked()) {
					case MotionEvent.ACTION_POINTER_DOWN:
						pointerCount ++;
						
						// Only the exact second finger records positions, and a third finger
						// returns at once.
						if (pointerCount != 2) return false;
						
						firstTouchX = event.getX(0);
						firstTouchY = event.getY(0);
						secondTouchX = event.getX(1);
						secondTouchY = event.getY(1);
						
						// Euclidean distance: fingers at (0,0) and (30,40) give 50.
						pinchStartDistance = (float)Math.sqrt(Math.pow(secondTouchX - firstTouchX, 2) + Math.pow(secondTouchY - firstTouchY, 2));
						
						break;
					case MotionEvent.ACTION_POINTER_UP:
						pointerCount --;
						break;
					case MotionEvent.ACTION_UP:
						touchDownX = 0;
						touchDownY = 0;
						pointerCount = 0;
						break;
					case MotionEvent.ACTION_DOWN:
						Message msg = new Message();
						int loc[] = new int[2];
						imageView.getLocationOnScreen(loc);
						
						// uiHandler gets 8197 when this view's left edge is at or past half the
						// screen width, otherwise 8196.
						if (loc[0] >= screenView.getWidth() / 2)
							msg.what = 8197;
						else
							msg.what = 8196;
						uiHandler.sendMessage(msg);
						
						touchDownX = event.getX();
						touchDownY = event.getY();
						pointerCount = 1;
						break;
					default:
						break;
					}
				} else {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						
						Message msg = new Message();
						int loc[] = new int[2];
						imageView.getLocationOnScreen(loc);
						
						if (loc[0] >= screenView.getWidth() / 2)
							msg.what = 8197;
						else
							msg.what = 8196;
						uiHandler.sendMessage(msg);
						
						cursorX = AppConfig.getCursorX();
						cursorY = AppConfig.getCursorY();
						angle = AppConfig.getCursorAngle();
						
						
						x = event.getX();
						y = event.getY();
						moving = true;
						
						break;
					case MotionEvent.ACTION_MOVE:
						
						long time = System.currentTimeMillis();
                        
                        // Moves within 20 ms of the last handled move are dropped.
                        if (time - lastMoveTime <= 20) break;
                        
                        lastMoveTime = time;
                        
                        PointF p1, p2;
                        
                        float tx = event.getX();
                        float ty = event.getY();
                        
                        // Both points are converted to source coordinates so the offset is in
                        // B-image pixels. An offset of (12.7, -3.2) truncates to (12, -3).
                        p1 = new PointF(x, y);
                        p1 = BaseImageView2.scanResult.toSourcePoint(p1, rotation);
                        p2 = new PointF(tx, ty);
                        p2 = BaseImageView2.scanResult.toSourcePoint(p2, rotation);
                        int i = (int)(p2.x - p1.x);
                        int j = (int)(p2.y - p1.y);
                        
                        
                        BData bp = (BData) 
                                report.header.data.get("b_data");
                        
                        // A move that would leave rows and columns 1 to size-2 is ignored rather
                        // than clamped.
                        if (cursorX + i < bp.width - 1 && cursorX + i > 0 &&
                                cursorY + j < bp.height - 1 && cursorY + j > 0) {
                            AppConfig.moveCursor(
                                    cursorX + i, cursorY + j);
                        }
							
						
						break;
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_UP:
						moving = false;
						
						break;
					default:
						break;
					}
				}
				
				// Returning false lets the image view's own touch handling run as well.
				return false;
			}
		});
		
	}
	
	public void refresh() {
        
        // Runs the vessel search on the calling thread.
        locateTarget();
        
    }
	
	public void setDisplayMode(int mode) {
		
		// Only records the mode in AppConfig; nothing is redrawn here.
		AppConfig.setMode(mode);
	}
	
	
	
	@Override
	public void clearSelection() {
		MarkLayer item = this.markView.renderer;
		
		if (item == null) return;
		
		// Every item in the layer is removed, not just the current selection.
		item.clearItems();
		this.markView.invalidate();
		this.markView.renderer.hasTagged = false;
		this.controlPanel.setVisibility(View.INVISIBLE);
		
		
	}
	
	
	// ========================================================================
	// PW mode and general events
	// ========================================================================
	
	/*
	 * Rescales the marks of the layer to the current PW settings
	 */
	public void applyScaleToMarks(int angle, MarkLayer layer) {
        
        // A missing or empty layer leaves every mark untouched.
        if (layer == null || 
            layer.marks == null || layer.marks.children == null ||
            layer.marks.children.size() <= 0) {
            return;
        }
        
        
        // Scaling...
        //
        PwData pwData = (PwData)
                report.header.data.get("pw_data");
        
        if (pwData == null) return;
        
        // sl = depth·154000 / (frequency·10⁶·4·cos angle) / (15% of image height). Depth 10,
        // frequency 5, angle 0 and height 800 give 1540000 / 2e7 / 120 ≈ 0.00064. As the angle
        // nears ±90, the cosine nears 0 and sl grows very large.
        float b  = pwData.depth * 154000f;
        float c  = (float)Math.cos((float)(pwData.angle / 180f * Math.PI));
        float f  = pwData.frequency * 1000000f * 4f * c;
        float sl = b / f / (imageView.getHeight() * 0.3f / 2f);
        
        // Apply scale
        for (int i = 0; i < layer.marks.children.size(); i++) {
            // Each mark is disabled and then given the new ratio.
            layer.marks.children.get(i).setEnabled(false);
            layer.marks.children.get(i).setRatio(sl);
        }
        
        // refresh
        markView.invalidate();
    }
	
	public void setPanelVisible(boolean visible) {
		if (visible) {
			// Showing the panel leaves the confirm and cancel buttons as they were; hiding it
			// hides them too.
			this.controlPanel.setVisibility(View.VISIBLE);
			
		} else {
			this.controlPanel.setVisibility(View.INVISIBLE);
			confirmButton.setVisibility(View.INVISIBLE);
			cancelButton.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Normalizes the vessel angle against the cursor rotation and applies it to the PW data
	 */
	public void setAngle(float val, boolean callback) {
		
		
		// Apply constraints
		PwData pwData = (PwData)
                report.header.data.get("pw_data");
		
		// Without PW data, neither the angle nor AppConfig changes.
		if (pwData == null) return;
		
		// Folds the angle against the rotation into -90 to 90. With val 60 and rotation 0, the
		// result is -120 plus 180, which is 60. With rotation 20, it is -140 plus 180, which is
		// 40.
		val = -(180 - val + pwData.rotation) % 180;
		if (val < -90) val += 180;
		if (val > 90) val -= 180;
		
		if (val < -90) val = -85;
		if (val > 90)  val = 85;
		
		// Truncated toward zero, so 40.7 is stored as 40.
		int angle = (int)val;
		pwData.angle = angle;
		
		// store the cursor angle
		AppConfig.setAngle(angle);
		
		// refresh the image
		onFrame(this.report);
		
		// lastAngle starts at 0, so a first angle below one degree does not rescale.
		if (Math.abs(lastAngle - val) >= 1) {
			
			applyScaleToMarks(angle, report.body);
			
			lastAngle = val;
			
		}
		
	}
	
	
	// private method
	
	/**
	 * Builds the spectrum curve from the PW payload and hands it to the curve measurement
	 * @return boolean
	 */
	private boolean computeCurve() {
		
		PwData pwData;
		int[]  data;
		int[]  target;
		int[]  pt;
		byte[] bp;
		int i, j, offset;
		
		// Cleared first so any failed run leaves it null.
		curveData = null;
		
		pwData = (PwData) report.header.data.get("pw_data");
		
		if (pwData == null) return false;
		
		DeviceManager mgr = DeviceManager.getInstance();
		// The device learns the PW depth before the curve is built.
		mgr.setDepth(pwData.depth);
		
		bp = report.payload;
		offset = bp.length;
		data   = new int[offset];
		
		for (i = 0; i < offset; i++) {
			// Bytes are masked to unsigned values from 0 to 255.
			data[i] = 0x0ff & bp[i];
		}
		
		
		target = new int[offset];
		// Each 128-sample column has both halves reversed. Input 0 goes to output 63, and input 64
		// goes to output 127.
		j = offset / 128;
		
		for (i = 0; i < j; i++) {
			for (offset = 0; offset <= 63; offset++) {
				target[i * 128 + offset] = data[i * 128 + 63 - offset];
			}
			
			for (offset = 64; offset <= 127; offset++) {
				target[i * 128 + offset] = data[i * 128 + 127 - (offset - 64)];
			}
		}
		// Shift curve to match DSC mode
		int mode = AppConfig.getCurveMode();
		// Mode 2 skips the shift, which would leave the curve unchanged anyway.
		if (mode != 2) {
		    target = this.shiftCurve(target, target.length, mode);
		}
		
		// Mode 0 gives a range of 0, mode 1 gives 32 and mode 3 gives 96. Mode 4 gives 128, which
		// is capped to 127.
		int range = mode * 32;
		
		if (range == 128) range = 127;
		
		pt = VesselFlow.GenCurve(target, target.length, range);
		if (pt == null) {
			curveData = null;
			return false;
		} else {
			// A copy of the native result is kept in curveData.
			curveData = new int[pt.length];
			System.arraycopy(pt, 0, curveData, 0, pt.length);
		}
		
		// Update curve data
		CurveMeasure measure = (CurveMeasure) markView.renderer.findMirrored();
		// The curve measure, if present, gets the new samples. From onModeChanged this runs on the
		// background thread.
		if (measure != null && curveData != null) {
		    measure.updateCurve(curveData);
		}
		return true;
		
	}
	
	
	private static boolean computeCurveTask(PwDscorViewer viewer) {
		// Static entry used by the background thread in onModeChanged.
		return viewer.computeCurve();
	}
	
	
	@Override
	public int getMode() {
	    // The mode comes from AppConfig, not from this view.
	    return AppConfig.getCurveMode();
	}
	
	
	
	// ========================================================================
	// General features of a measurement view
	// ========================================================================
	
	public class AngleCallback implements CurveMeasure.AngleListener {
		
		@Override
		public void onAngleChanged(float angle) {
			
			// Angle drags on a curve measure go through the same folding as vessel results.
			setAngle(angle, false);
			
		}
		
	}
	
	
	@Override
	public void onInflate(Activity parent) {
		
		this.activity = parent;
		
		// Inflated with no parent, so the caller must attach rootView.
		this.rootView = parent.getLayoutInflater().inflate(
				AppResources.LayoutIds.VIEWER_LAYOUT, null);
		
		this.imageView = (USImageView) rootView.findViewById(AppResources.ViewIds.IMAGE_VIEW);
		this.previewView = (ImageView) rootView.findViewById(AppResources.ViewIds.PREVIEW_VIEW);

		
		this.markView = (USMarkView) rootView.findViewById(AppResources.ViewIds.MARK_VIEW);
		this.controlPanel = (RelativeLayout) rootView.findViewById(AppResources.ViewIds.CONTROL_PANEL);

		
		this.upButton = (USImageButton) rootView.findViewById(AppResources.ViewIds.UP_BUTTON);
		this.leftButton = (USImageButton) rootView.findViewById(AppResources.ViewIds.LEFT_BUTTON);
		this.deleteButton = (ImageButton) rootView.findViewById(AppResources.ViewIds.DELETE_BUTTON);
		this.rightButton = (USImageButton) rootView.findViewById(AppResources.ViewIds.RIGHT_BUTTON);
		this.downButton = (USImageButton) rootView.findViewById(AppResources.ViewIds.DOWN_BUTTON);
		this.confirmButton = (USImageButton) rootView.findViewById(AppResources.ViewIds.CONFIRM_BUTTON);
		this.cancelButton = (USImageButton) rootView.findViewById(AppResources.ViewIds.CANCEL_BUTTON);
		this.removeButton = (ImageButton) rootView.findViewById(AppResources.ViewIds.REMOVE_BUTTON);
		this.annotationEdit = (EditText) rootView.findViewById(AppResources.ViewIds.ANNOTATION_EDIT);
		
		
		// Depends on this activity's display metrics, so it is computed here rather than at
		// construction.
		tenDp = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_MM, 10, parent.getResources().getDisplayMetrics());
		
		// Listeners are bound last because they use the views found above.
		bindTouchListener();
		bindButtons();
	}



	@Override
	public boolean supportsRotation() {
		return true;
	}
	
	
	
	@Override
	public boolean supportsMeasure() {
		return true;
	}

	@Override
	public void onClick(View v) {
		
		// Each button id and its ALT alias share one branch. Up has no bound. Left needs x > 10,
		// right needs x below the view width less 200, and down needs y below the view height less
		// 60.
		if (v.getId() == AppResources.ViewIds.UP_BUTTON || 
        	v.getId() == AppResources.ViewIds.UP_BUTTON_ALT) {
    		MeasureItem item = markView.bottomLabels;
    		
            if (item != null) {
                MeasureItem.Handle selected = item.getSelectedHandle();
                
                if (selected != null) {
                    selected.y -= 2;
                    markView.invalidate();
                }
            }
            
        } else if (v.getId() == AppResources.ViewIds.LEFT_BUTTON ||
                v.getId() == AppResources.ViewIds.LEFT_BUTTON_ALT) {
        	
        	MeasureItem item = markView.bottomLabels;
    		
            if (item != null && item.getSelectedHandle() != null && item.getSelectedHandle().x > 10) {
                MeasureItem.Handle selected = item.getSelectedHandle();
                
                if (selected != null) {
                    selected.x -= 2;
                    markView.invalidate();
                }
            }
            
        } else if (v.getId() == AppResources.ViewIds.DELETE_BUTTON ||
                v.getId() == AppResources.ViewIds.DELETE_BUTTON_ALT) {
            // Delete calls update on the selection and deselects it. The item stays in the layer.
            GraphicItem item = markView.bottomLabels;
            
            if (item != null) {
                item.update();
                markView.bottomLabels = null;
                this.setPanelVisible(false);
                markView.invalidate();
            }
            
        } else if (v.getId() == AppResources.ViewIds.REMOVE_BUTTON ||
                v.getId() == AppResources.ViewIds.REMOVE_BUTTON_ALT) {
            // Remove current selection
            GraphicItem item = 
                markView.bottomLabels;
            
            // Remove deletes the selected measurement from the layer. Failing that, it deletes the
            // text annotation being edited and hides its editor.
            if (item != null) {
                markView.renderer.removeItem(item);
                markView.bottomLabels = null;
                removeButton.setVisibility(View.INVISIBLE);
                markView.invalidate();
                controlPanel.setVisibility(View.INVISIBLE);
            } else {
                item = markView.bottomMarks;
                if (item != null) {
                    markView.renderer.removeItem(item);
                    annotationEdit.setHint("Annotate");
                    annotationEdit.setVisibility(View.INVISIBLE);
                    removeButton.setVisibility(View.INVISIBLE);
                    markView.invalidate();
                }
            }

        } else if (v.getId() == AppResources.ViewIds.RIGHT_BUTTON || v.getId() == AppResources.ViewIds.RIGHT_BUTTON_ALT) {
        	
        	MeasureItem item = markView.bottomLabels;
    		
            if (item != null && item.getSelectedHandle() != null && item.getSelectedHandle().x < markView.getWidth() - 200) {
                MeasureItem.Handle selected = item.getSelectedHandle();
                
                if (selected != null) {
                    selected.x += 2;
                    markView.invalidate();
                }
            }
            
        } else if (v.getId() == AppResources.ViewIds.DOWN_BUTTON || v.getId() == AppResources.ViewIds.DOWN_BUTTON_ALT) {
            
            MeasureItem item = markView.bottomLabels;
            
            if (item != null && item.getSelectedHandle() != null && item.getSelectedHandle().y < markView.getHeight()-60) {
                MeasureItem.Handle selected = item.getSelectedHandle();
                
                if (selected != null) {
                    selected.y += 2;
                    markView.invalidate();
                }
            }
            
        }
		
	}
	
	
	
	@Override
    public void bindToggleButton() {
	    
	    if (toggleView == null) return;
	    
	    toggleView.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Flips the release-mode setting. The new true state hides the side panel and
                // shows the off icon.
                boolean visible = AppSettings.isReleaseMode();
                
                visible = !visible;
                AppSettings.setReleaseMode(visible);
                
                if (visible) {
                    
                    sidePanel.setVisibility(View.GONE);
                    toggleView.setBackgroundResource(
                            AppResources.DrawableIds.ICON_OFF);
                    
                } else {
                    
                    sidePanel.setVisibility(View.VISIBLE);
                    toggleView.setBackgroundResource(
                            AppResources.DrawableIds.ICON_ON);
                    
                }
                
                // The listener receives the new state after the panel and icon are updated.
                if (BaseImageView2.modeListener != null)
                    BaseImageView2.modeListener.onToggle(visible);
            }
        });    
	    
	}
	
	public void onImageReady(Message2 msg) {
		
	}

	
	@Override
	public void onFrame(ReportBundle report) {
		
		// Just ignore if view isn't ready yet
		if (imageView == null || imageView.getWidth() == 0) return;
		
		this.report = report;
		
		// Quick return
		if (!report.header.data.containsKey("pw_data") || 
		    !BaseImageView2.scanResult.isInside(imageView.getWidth(), (int)(imageView.getHeight() * 0.7f))) return;
		
		
		// Render to image view
		imageView.render(report, BaseImageView2.scanResult, false, false);
		
		Bitmap b = BaseImageView2.scanResult.getBitmap();
		float width = (float)(b.getWidth());
		float height = (float)(b.getHeight());
		
		float wid = previewView.getWidth();
		float het = previewView.getHeight();
		if (het <= 0 || wid <= 0) return;
		
		Matrix matrix = new Matrix();
		// The preview is stretched on each axis to fill the view exactly. An 800 by 600 bitmap in
		// a 200 by 100 preview scales by 0.25 and about 0.167.
		float scaleWidth = wid / width;
		float scaleHeight = het / height;
		
		matrix.setScale(scaleWidth, scaleHeight);
		
		// A new scaled bitmap is made for every frame.
		Bitmap bitmap = Bitmap.createBitmap(
				b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);

		previewView.setImageBitmap(bitmap);
		
	}

	@Override
	public void onMarkLayerReset(MarkLayer renderer) {
		
		int wid = markView.getWidth();
		int het = markView.getHeight();
		
		// Default group box of 180 by 70 dp, 20 pixels from the top-right corner. With width 1080
		// and 2 pixels per dp, it is 360 wide at x 700.
		float dw = 180*MyApplication.getDipToPx();
	    float dh = 70*MyApplication.getDipToPx();
	    
	    float x0 = wid - dw - 20;
	    float y0 = 20;
	    
	    // Update position
	    MarkGroup.setDefaultBounds(
	        new MeasureItem.HitBox(x0, y0, dw, dh));
	    
	    // The new layer starts with the panel and the remove button hidden.
	    this.markView.setRenderer(renderer);
	    this.setPanelVisible(false);
	    this.removeButton.setVisibility(View.INVISIBLE);
		
	}





	@SuppressLint("ClickableViewAccessibility")
    @Override
	public void onMarkAdded(GraphicItem item) {
		
		// New marks are refused while a text annotation or a measurement is still being placed.
		if (this.markView == null) return;
		if (this.markView.topMarks != null) return;
		if (this.markView.topLabels != null) return;
		
		MeasureItem measure;
		
		// Any open text edit is finished before the new item is handled.
		if (this.markView.bottomMarks != null) {
		    renderView();
		}
		
		// draw based on item type
		if (item.getType() == 1 && 
		    markView.renderer.countItems(1) >= 4) {
		    
		    Toast.makeText(activity, 
		            activity.getString(AppResources.StringIds.MAX_MARKS_REACHED),
		            Toast.LENGTH_SHORT).show();
		    return;
		    
		}
		
		if (item.getType() == 1) {
		    measure = (MeasureItem) item;
		    
		    // Force remove existing item
		    if (markView.renderer.hasTagged && measure.isDashed() && 
		            markView.renderer.findTagged() != null) {
		        markView.renderer.removeItem(markView.renderer.findTagged());
		        markView.renderer.hasTagged = false;
		    }
		    
		    if (markView.renderer.hasGrouped && measure.isLabelled() &&
                    markView.renderer.findGrouped() != null) {
                markView.renderer.removeItem(markView.renderer.findGrouped());
                markView.renderer.hasGrouped = false;
            }
		    
		    if (markView.renderer.hasRotated && 
                  measure.isFilled() &&
                  markView.renderer.findRotated() != null) {
                markView.renderer.removeItem(markView.renderer.findRotated());
                markView.renderer.hasRotated = false;
            }
		    
		    if (markView.renderer.hasMirrored && 
		        measure.isMovable() && 
                markView.renderer.findMirrored() != null) {
                markView.renderer.removeItem(markView.renderer.findMirrored());
                markView.renderer.hasMirrored = false;
            }
		    
		    
		    
		    // Movable measures are cast to CurveMeasure so their angle drags reach setAngle.
		    if (measure.isMovable()) {
                CurveMeasure   prototype = (CurveMeasure)measure;
                AngleCallback angleCallback = new AngleCallback();
                prototype.setAngleListener(angleCallback);
            }
		    
		    float spacing = BaseImageView2.scanResult.getPixelSpacing();
		    measure.setScale2(spacing);
		    
		    PwData pwData = (PwData) report.header.data.get("pw_data");
		    // Without PW data, the item is neither configured nor added.
		    if (pwData == null) return;
		    
            // Same scale as applyScaleToMarks, except the depth first passes through
            // AppConfig.convertDepth and is cast to int before the multiplication.
            measure.setRatio((int) AppConfig.convertDepth(pwData.depth) * 154000f
                    / (pwData.frequency * 1000000f * 4f * (float)Math.cos((float)(pwData.angle / 180f * Math.PI)))
                    / (imageView.getHeight() * 0.3f / 2f));
            
            // Pixels per unit along x. Width 1000, scale factor 840 and depth 8 give 840 / (840 /
            // 1) = 1.0.
            measure.setOffsetRatio((imageView.getWidth() - 160) / (DeviceManager.getInstance().getScaleFactor() / (pwData.depth / 8f)));
            measure.setCurveMode(AppConfig.getCurveMode());
            measure.setUnit(unit);
            
            if (measure.isNumeric()) {
                measure.setScale2(spacing);
            } else if (measure.isDashed()) {
                markView.topLabels = measure;
                Bitmap bitmap = USMarkView.getBitmap(4, false);
                Bitmap bitmap1 = USMarkView.getBitmap(4, false);
                markView.topLabels.setBitmaps(bitmap, bitmap1);
            } else {
                measure.setBitmaps(USMarkView.getBitmap(measure.getMarkStyle(), false),
                        USMarkView.getBitmap(measure.getMarkStyle(), true));
            }
            
            markView.bottomLabels = null;
            
            // topLabels was null on entry, so these branches only clear it when the dashed item
            // set above is also filled, labelled, a marker or movable.
            if (measure.isFilled()) {
                markView.topLabels = null;
            } else if (measure.isLabelled()) {
                markView.topLabels = null;
            } else if (measure.isMarker()) {
                markView.topLabels = null;
            } else if (measure.isMovable()) {
                markView.topLabels = null;
            }
            
		} else if (item.getType() == 2) {
		    // A text annotation waits in topMarks until a tap places it.
		    markView.topMarks = (TextAnnotation) item;
		    markView.topMarks.startEditing();
		    markView.bottomMarks = null;
		}
		
		markView.renderer.update();
		// The layer is updated before the new item is added to it.
		this.markView.renderer.addItem(item);
		this.markView.invalidate();
	
		this.markView.setClickable(true);
		// The overlay's touch listener is replaced on every add.
		this.markView.setOnTouchListener(new View.OnTouchListener() {

			
			public float pressY;
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
           	 	((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(annotationEdit.getWindowToken(), 0);// 隱藏輸入法
           	 	// Every touch hides the soft keyboard first.
           	 	return handleTouch(v, event);
            }
			
            public boolean handleTouch(View v, MotionEvent event)   {
				float x,y;
				
				x = event.getX();
				y = event.getY();
				
				PointF pointer = new PointF(x, y);
				
				// The handle point is offset up and left by 0.7 of tenDp; with tenDp at 60, that
				// is 42 pixels.
				PointF pResizeHandle = new PointF((float)(x - tenDp*0.7),(float)(y - tenDp*0.7));
				
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					
					dragging = true;
					pressY = event.getY();

					// Placing text: the box is clamped so the editor fits inside the root view,
					// with an 80-pixel right margin. Once complete, the annotation moves to
					// bottomMarks for editing.
					if (markView.topMarks != null && !markView.topMarks.isComplete()) {
			            if(y > rootView.getHeight()-annotationEdit.getHeight()) y = rootView.getHeight()-annotationEdit.getHeight();
			                                                               
			            if(x > rootView.getWidth()-annotationEdit.getWidth()-80) x = rootView.getWidth()-annotationEdit.getWidth()-80;
			                    
			            MeasureItem.HitBox bounds = new MeasureItem.HitBox(x, y, 
			            		annotationEdit.getWidth(), 50f);
		            	markView.topMarks.setBounds(bounds);
		            	markView.invalidate();
		            	if (markView.topMarks.isComplete()) {
		            		markView.bottomMarks = markView.topMarks;
		            		markView.topMarks = null;
		            	}
				    } else if (markView.topLabels != null && !markView.topLabels.isComplete()) {
				    	if (markView.topLabels.isDashed()) {
				    		markView.topLabels.addPoint(pointer);
				    	} else if (!markView.topLabels.isNumeric() && !markView.topLabels.isLabelled()) {
				    		if (event.getY() > rootView.getHeight() * 0.7f + tenDp * 0.7f
				    				&& event.getY() < rootView.getHeight() + tenDp * 0.7f) {
				    			markView.topLabels.addPoint(pResizeHandle);
				    			markView.invalidate();
				    			
				    			if (markView.topLabels.isComplete()) markView.topLabels = null;
				    			
				    			GraphicItem pItem = markView.renderer.hitTest(pResizeHandle);
				                if (pItem != null && pItem.getType() == 1) {
				                	markView.bottomLabels = (MeasureItem)pItem;
				                }
				    		}
				    	} else if (event.getY() > tenDp * 0.7f + 0f
				    			&& event.getY() < rootView.getHeight() * 0.7f + tenDp * 0.7f) {
				    		markView.topLabels.addPoint(pResizeHandle);
				    		markView.invalidate();
				    		
				    		if (markView.topLabels.isComplete()) markView.topLabels = null;
				    		
				    		GraphicItem pItem = markView.renderer.hitTest(pResizeHandle);
				    		if (pItem != null && pItem.getType() == 1) {
				    			markView.bottomLabels = (MeasureItem)pItem;
				    		}
				    	}
				    } else {
				    	// With nothing being placed, a hit test selects a measurement (type 1),
				    	// text (type 2, after finishing any open edit) or an arrow line (type 3).
				    	// A miss clears the selection and finishes editing.
				    	markView.renderer.update();
				    	markView.bottomLabels = null;
				    	markView.rightScale = null;
				    	GraphicItem pItem = markView.renderer.hitTest(pointer);
				    	if (pItem != null) {
				    		if (pItem.getType() == 1) {
				    			markView.bottomLabels = (MeasureItem)pItem;
				    		} else if (pItem.getType() == 2) {
				    			renderView();
				    			markView.bottomMarks = (TextAnnotation)pItem;
				    		}
				    		if (pItem.getType() == 3) {
				    			markView.rightScale = (ArrowLine)pItem;
				    		}
				    	} else {
				    		markView.bottomLabels = null;
				    		renderView();
				    	}
				    }
					
					// Place the remove button next to the selection
					if (markView.bottomLabels != null) {
						// Removable measurements get the button 80 pixels in from the right of
						// their hit area and 10 pixels down. Text gets it at its right edge.
						if (markView.bottomLabels.isRemovable()) {
							removeButton.setX(markView.bottomLabels.getHitArea().x
									+ markView.bottomLabels.getHitArea().width - 80f);
							removeButton.setY(markView.bottomLabels.getHitArea().y + 10f);
							removeButton.setVisibility(View.VISIBLE);
						}
					} else if (markView.bottomMarks != null) {
						removeButton.setX(markView.bottomMarks.getBounds().x + markView.bottomMarks.getBounds().width);
						removeButton.setY(markView.bottomMarks.getBounds().y);
						removeButton.setVisibility(View.VISIBLE);
					} else {
						removeButton.setVisibility(View.INVISIBLE);
					}
					
					markView.invalidate();
					
	                // The panel appears only when a handle is selected. Clickability is turned off
	                // when nothing is selected and no area tool is open, or when a dashed area
	                // tool is already closed.
	                if (markView.bottomLabels != null) {
	                    markView.setClickable(true);
	                    if (markView.bottomLabels.getSelectedHandle() != null) {
	                        setPanelVisible(true);
	                    }
	                    
	                } else if (markView.rightScale != null) {
	                    markView.setClickable(true);
	                    
	                } else {
	                    setPanelVisible(false);
	                    
	                    if (markView.topLabels != null) {
	                   
	                        if (markView.topLabels.isDashed() && ((AreaMeasureTool)markView.topLabels).isClosed()) {
	                            
	                            markView.setClickable(false);
	                            
	                        } 
	                    } else {
	                        markView.setClickable(false);
	                    }
	                }
	                
	                // If there's any editing
	                if (markView.bottomMarks != null) {
	                    
	                    // The editor is laid over the annotation. Null or empty text shows the
	                    // "Annotate" hint.
	                    MeasureItem.HitBox rect = markView.bottomMarks.getBounds();
	                    annotationEdit.setX(rect.x);
	                    annotationEdit.setY(rect.y);
	                    annotationEdit.setWidth((int)rect.width);

	                    String text = markView.bottomMarks.getText();
	                    if (text == null) {
	                    	annotationEdit.setHint("Annotate");
	                    } else {
	                    	if(text.length() > 0)
	                        annotationEdit.setText(text);
	                    	else annotationEdit.setHint("Annotate");
	                    }
	                    annotationEdit.setVisibility(View.VISIBLE);
	                }
					
					// Stamps the time so moves within 20 ms of this press are skipped.
					lastTouchTime = System.currentTimeMillis();
					break;
					
				case MotionEvent.ACTION_UP:
					// Lifting the finger closes a dashed area tool with one final point.
					if (markView.topLabels != null && markView.topLabels.isDashed()) {
						markView.topLabels.addPoint(new PointF(event.getX(), event.getY()));
						((AreaMeasureTool)markView.topLabels).finish();
						markView.topLabels = null;
					}
					
					if (markView.bottomLabels != null) {
						// Clearing bitmap ends the magnifier view when the finger lifts.
						markView.bottomLabels.bitmap = null;
						markView.invalidate();
					}
					break;
					
				case MotionEvent.ACTION_MOVE:
					// Moves are handled at most once per 20 ms.
					if (System.currentTimeMillis() - lastTouchTime > 20) {
						if (markView.bottomLabels != null) {
							if (markView.bottomLabels.getSelectedHandle() != null) {
								dragging = false;
								if (markView.bottomLabels.isMovable()) {
									// Movable items move whole within the view. With the magnifier
									// on, the image view is captured, cropped around the handle (a
									// further quarter of tenDp up and left), magnified and shown
									// until the finger lifts.
									if (event.getY() > tenDp * 0.7f + 0f
											&& event.getY() < rootView.getHeight() + tenDp * 0.7f - 10f
											&& event.getX() > tenDp * 0.7f + 0f + 20f
											&& event.getX() < rootView.getWidth()) {
										if (AppSettings.isMagnifierEnabled()) {
											markView.bottomLabels.moveTo((float)(event.getX() - tenDp * 0.7),
													(float)(event.getY() - tenDp * 0.7));
											Bitmap bitmap = BitmapUtil.magnify(BitmapUtil.crop(BitmapUtil.capture(imageView),
													event.getX() - tenDp * 0.7f - tenDp * 0.25f,
													event.getY() - tenDp * 0.7f - tenDp * 0.25f));
											markView.bottomLabels.bitmap = bitmap;
										} else {
											markView.bottomLabels.moveTo((float)(event.getX() - tenDp * 0.7),
													(float)(event.getY() - tenDp * 0.7));
										}
										markView.invalidate();
									}
								} else if (!markView.bottomLabels.isNumeric() && !markView.bottomLabels.isLabelled()) {
									// Handles of non-numeric, non-labelled items stay in the
									// bottom 30% strip. Other handles stay in the upper 70%, 10
									// pixels short of its edge.
									if (event.getY() > rootView.getHeight() * 0.7f + tenDp * 0.7f
											&& event.getY() < rootView.getHeight() + tenDp * 0.7f - 10f
											&& event.getX() > tenDp * 0.7f + 0f + 20f
											&& event.getX() < rootView.getWidth()) {
										markView.bottomLabels.getSelectedHandle().x = (float)(event.getX() - tenDp * 0.7);
										markView.bottomLabels.getSelectedHandle().y = (float)(event.getY() - tenDp * 0.7);
										markView.invalidate();
									}
								} else if (event.getY() > tenDp * 0.7f + 0f
										&& event.getY() < rootView.getHeight() * 0.7f + tenDp * 0.7f - 10f
										&& event.getX() > tenDp * 0.7f + 0f + 20f
										&& event.getX() < rootView.getWidth()) {
									markView.bottomLabels.getSelectedHandle().x = (float)(event.getX() - tenDp * 0.7);
									markView.bottomLabels.getSelectedHandle().y = (float)(event.getY() - tenDp * 0.7);
									markView.invalidate();
								}
							}
						} else {
							// With no measurement selected, a selected arrow line moves whole.
							MeasureItem line = markView.rightScale;
							if (line != null) {
								line.moveTo((float)(event.getX() - tenDp * 0.7),
										(float)(event.getY() - tenDp * 0.7));
								markView.invalidate();
							}
						}
						lastTouchTime = System.currentTimeMillis();
					}
					break;
					
				default:
					break;
				}
				
				// Returning false leaves the event to the overlay's own handling.
				return false;
			}
		});
		
	}

}
