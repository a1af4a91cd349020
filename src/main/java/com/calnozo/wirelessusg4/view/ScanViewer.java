/*
 * Shows one frame with a colour or power overlay and its box, plus marks, and caches one viewer
 * per split side. onInflate finds the views, sets the mark panel touch offset and attaches a
 * ScanViewerTouchHandler to colorView, so it must run before onFrame or onModeChanged use
 * colorView. Each onFrame renders the B image through GridContext.imageMapper, draws the overlay
 * bitmap with its mapped box, copies a scaled bitmap into bitmapView, and passes marks and biopsy
 * results on. sizeState is read directly by the touch handler, and mirrored is read on each colour
 * frame.
 */
package com.calnozo.wirelessusg4.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mimero.measurekit.USMarkView;
import com.calnozo.wirelessusg4.AppConfig;
import com.calnozo.wirelessusg4.AppResources;
import com.calnozo.wirelessusg4.USImageButton;

import app.dsc.ColorData;
import app.dsc.Message2;
import app.dsc.PowerData;
import app.measure.MarkLayer;
import app.model.ReportBundle;

import java.util.HashMap;
import java.util.Map;

public class ScanViewer extends EnhanceViewer{


	/**
	 * These fields take the latest colour or power header values in the order set in
	 * applyColorData and applyPowerData, and serve as the corner coordinates before mapping.
	 */
	public float rectLeft;
	public float rectRight;
	public float rectTop;  
	public float rectBottom;  //裁剪大小
    /**
     * Viewers cached under "viewer_left" or "viewer_right"; obtain creates them lazily and
     * clearInstances empties the map.
     */
    public static Map<String, ScanViewer> instances3;
    public static ScanViewer instance4;
	public USColorView colorView;
	public boolean sizeState = false;
	/**
	 * Passed to getColorBitmap on every colour frame, so a change shows from the next frame on.
	 */
	public boolean mirrored = false;
	public GestureDetector gestureDetector2;
	/**
	 * Without a split the key is always "viewer_left", so the single viewer and the left split
	 * viewer are the same cached object. The method is synchronized, so two concurrent obtain
	 * calls cannot each create a viewer for one key.
	 */
	public static synchronized ScanViewer obtain(Activity activity, boolean isSplit, boolean isLeft) {
		if (instances3 == null)
			instances3 = new HashMap<String, ScanViewer>();   
		String key = "viewer_left";
		if (isSplit)
			key = isLeft ? "viewer_left" : "viewer_right";
		ScanViewer viewer = instances3.get(key);
		if (viewer == null) {
			viewer = new ScanViewer(activity);
			instances3.put(key, viewer);
		}       
		return viewer;
	}
	
	public ScanViewer(Activity activity) {
		super(activity);    
	}
	 
	/**
	 * Sets the colour bitmap at the mapper's current scale ratio on both axes, then turns the
	 * header's box into four view-space corners: left/top, right/top, left/bottom, right/bottom.
	 */
	private void applyColorData(Message2 header) {

		ColorData colorData = (ColorData) header.data
				.get("color_data");  	
		Bitmap bitmap = GridContext.imageMapper.getColorBitmap(header, mirrored);
		colorView.setBitmap(bitmap,GridContext.imageMapper.getScaleRatio(),GridContext.imageMapper.getScaleRatio());	//設定影像		
		// 依實際裁切範圍填入值
		rectLeft = colorData.width;
		rectRight = colorData.height;
		rectTop = colorData.offsetX;
		rectBottom = colorData.offsetY;

		PointF p1 = new PointF(rectLeft,rectTop);
		PointF p2 = new PointF(rectRight,rectTop);
		PointF p3 = new PointF(rectLeft,rectBottom);
		PointF p4 = new PointF(rectRight,rectBottom);
		// The scale is truncated to int before mapping, so 1.9 maps as 1.
		int imgZoom=(int) colorData.scale;
		p1 = GridContext.imageMapper.toViewPoint(p1, imgZoom);
		p2 = GridContext.imageMapper.toViewPoint(p2, imgZoom);
		p3 = GridContext.imageMapper.toViewPoint(p3, imgZoom);
		p4 = GridContext.imageMapper.toViewPoint(p4, imgZoom);
		// Linear probes take the corners as they are; other probes also need the mapper's origin
		// point, which is set before the corners.
		if( AppConfig.isLinearProbe())
		{
			colorView.setRawCorners(p1,p2,p3,p4);         
		}
		else
		{
			PointF ptOrg=GridContext.imageMapper.getOriginPoint();
			colorView.setOrigin(ptOrg);
			colorView.setCorners(p1,p2,p3,p4, false);
		}
	}
	/**
	 * Follows the same steps as applyColorData for the power bitmap, whose lookup takes no
	 * mirrored flag; the ratio is read once and used for both axes.
	 */
	private void applyPowerData(Message2 header){
		PowerData powerData = (PowerData) header.data
				.get("power_data");
		float curRatio = GridContext.imageMapper.getScaleRatio();   
		Bitmap bitmap = GridContext.imageMapper.getPowerBitmap(header);		
		colorView.setBitmap(bitmap, curRatio, curRatio);	
		// 依實際裁切範圍填入值
		rectLeft = powerData.width;
		rectRight = powerData.height;
		rectTop = powerData.offsetX;
		rectBottom = powerData.offsetY;
		int imgZoom=(int)powerData.scale;   //影像放大倍率

		PointF p1 = new PointF(rectLeft,rectTop);
		PointF p2 = new PointF(rectRight,rectTop);
		PointF p3 = new PointF(rectLeft,rectBottom);
		PointF p4 = new PointF(rectRight,rectBottom);	
		p1 = GridContext.imageMapper.toViewPoint(p1, imgZoom);
		p2 = GridContext.imageMapper.toViewPoint(p2, imgZoom);
		p3 = GridContext.imageMapper.toViewPoint(p3, imgZoom);
		p4 = GridContext.imageMapper.toViewPoint(p4, imgZoom);
		if(AppConfig.isLinearProbe())
		{
			colorView.setRawCorners(p1,p2,p3,p4);    
		}else
		{
			PointF ptOrg=GridContext.imageMapper.getOriginPoint();
			colorView.setOrigin(ptOrg);
			colorView.setCorners(p1,p2,p3,p4, false);
		}
	}

	@Override
	public void onSnapshot(Message2 result) {
		
	}  
	
	/**
	 * After clearing, the next obtain builds fresh viewers; if obtain was never called, nothing
	 * happens.
	 */
	public static void clearInstances() {
		if (instances3 != null)
			instances3.clear();  
	
	}	
	
	@Override
	public void onModeChanged(int state) { 		 
		super.onModeChanged(state);   
		// Mode 0 hides the size display and redraws at once; mode 1 only turns it on; any other
		// value is left to the superclass.
		if (state == 0) {		
			colorView.setShowSize(false);
			colorView.invalidate();

		} else if (state == 1){
		    colorView.setShowSize(true);	
		}
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public void setupTouchListener() {
		// Each call installs a new handler with fresh gesture state; colorView must already be
		// inflated.
		colorView.setClickable(true);
		colorView.setOnTouchListener(new ScanViewerTouchHandler(this));

	}
	/**
	 * Keeps the field and the view in step; ScanViewerTouchHandler reads sizeState to choose between
	 * resizing and moving on a pan.
	 */
	public void setSizeState(boolean b) {  
		sizeState = b;
		colorView.setSizeState(b); 
	}    
	
	public boolean getMirrored() {
		return mirrored;
	}
	public boolean getSizeState() {
		return sizeState;
	} 
	public void setMirrored(boolean b) {
		mirrored = b;
	}
	@Override
    public void onInflate(Activity activity) {
    	// initHooks and the two listener setups run only after every view lookup, so they find the
    	// fields assigned.
    	this.activity = activity;
		LayoutInflater mInflater1 = activity.getLayoutInflater();
		rootView = mInflater1.inflate(AppResources.LayoutIds.scan_viewer, null);    
		imageFrame = (USImageView) rootView
				.findViewById(AppResources.ViewIds.image_frame);		 
		bitmapView = (ImageView) rootView.findViewById(AppResources.ViewIds.bitmap_view);
		colorView = (USColorView) rootView.findViewById(AppResources.ViewIds.color_view);
		markView = (USMarkView) rootView.findViewById(AppResources.ViewIds.mark_view);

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

		// Converts 10 mm to pixels for this display and writes it to the static MarkPanelView
		// offset, so it applies to all of them.
		MarkPanelView.TOUCH_OFFSET_PX = TypedValue
         .applyDimension(TypedValue.COMPLEX_UNIT_MM, 10.0F, activity.getResources().getDisplayMetrics());		
		bindButtonListeners();
		setupTouchListener();
	}         
	
	@Override         
	public boolean isTouchEnabled() {           
		return true;
	}
	@Override       
	public boolean hasOverlay() {
		return true;
	}
	@Override
	public void onFrame(ReportBundle bundle) {
         
		// Nothing is drawn until imageFrame exists and has a nonzero width. lastBundle is stored
		// before the header check, so it holds the last bundle even when that bundle has no data.
		if (imageFrame==null) return;	
		if (imageFrame.getWidth() == 0) return; 
		lastBundle = bundle;
								
		Message2 header = bundle.header;
		if (header != null && header.data != null) { 		
			// fitView sizes the mapper to imageFrame; when it returns false the whole frame is
			// skipped.
			if (GridContext.imageMapper.fitView(imageFrame.getWidth(), imageFrame.getHeight())) {
				imageFrame.renderFrame(bundle, GridContext.imageMapper, false, false);
				// The colour or power image and its box go over the B image.
				if (header.data.get("color_data") != null) {
					applyColorData(header);
				} else if (header.data.get("power_data") != null) {
					applyPowerData(header);
				}

				Bitmap bitmap = GridContext.imageMapper.getBitmap();
				float width = bitmap.getWidth();
				float height = bitmap.getHeight();
				float viewWidth;
				float viewHeight;
				viewWidth = (float) bitmapView.getWidth();
				viewHeight = (float) bitmapView.getHeight();
								
				// bitmapView gets its own copy stretched to its size on each axis, so a 400x300
				// bitmap in an 800x450 view scales by 2 and 1.5. A view with no size yet skips
				// this step.
				if(viewHeight>0 && viewWidth>0)
				{
					Matrix m = new Matrix(); 
					m.setScale(viewWidth/width, viewHeight/height);
					Bitmap  fitBmp = Bitmap.createBitmap(
							bitmap,
							0,                                          
							0, 
							bitmap.getWidth(),                        
							bitmap.getHeight(),    
							m,                             
							true
					);
					bitmapView.setImageBitmap(fitBmp); //设置图像
				}
				MarkLayer markLayer = lastBundle.body;       
				// A bundle without a body leaves the previous mark renderer in place.
				if (markLayer != null)
					markView.setRenderer(markLayer);
				
				if (biopsyView!=null)
				{
					// Both biopsy flags are reset to false before each result is applied.
					biopsyView.setBiopsyR(false);
					biopsyView.setRevert(false);
					biopsyView.applyResult(header);
					
				}
			}
		}
	}    
	
}
