package com.calnozo.wirelessusg4;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import app.ui.adapter.DicomEntry;
import app.ui.adapter.GenericAdapter;
import app.ui.adapter.PathItem;
import app.ui.adapter.StringResourceAdapter;
import com.calnozo.wirelessusg4.view.BaseImageView2;
import com.calnozo.wirelessusg4.view.USInformationView;
import conn.ConnectionController;
import app.dicom.PatientUtil;
import dsc.DscManager;
import imaging.ImageCodec;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import app.model.PatientRecord;
import app.probe.PrinterManager;
import settings.SettingsStore;
import usb.Scheduler;
import ultrasound.CameraDevice;
import ultrasound.DeviceHub;
import ultrasound.PreferenceStore;
import app.wifi.stream.WifiSsidMonitor;

public class MainActivity extends AppCompatActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

	public static PatientRecord currentPatient;
	public static RelativeLayout captureRoot;
	public static final int ACTION_ID_2 = 10002;
	public ImageView bmModeImage;
	public View menuView;
	public ImageView colorModeImage;
	public PopupWindow menuPopup;
	public ImageView iconCenter;
	public ImageView fourthIcon;
	public ImageView fifthIcon;
	public ImageView iconFooter;
	public View filterView;
	public ImageView pageIcon;
	public PopupWindow filterPopup;
	public ImageView anchorIcon;
	public ImageView batteryIcon;
	public TextView titleText;
	public ImageView touchIcon;
	public BaseImageView2 serviceManager;
	public LinearLayout imageContainer;
	public ImageView paletteIcon;
	public LinearLayout bottomBar;
	public ImageView freezeIcon;
	public PopupWindow dismissPopup;
	public ImageView closeIcon;
	public PopupWindow listPopup;
	public View settingsView;
	public USImageButton captureButton;
	public StringResourceAdapter fileAdapter;
	public PopupWindow settingsPopup;
	public USImageButton captureButton2;
	public LinearLayout bottomPanel;
	public LinearLayout controlPanel;
	public LinearLayout bottomPanel2;
	public FrameLayout contentFrame;
	public LinearLayout bottomPanel3;
	public TextView durationText;
	public TextView titleLabel;
	public GridLayout gridLayout;
	public TextView subtitleLabel;
	public AppCompatButton actionButton;
	public TextView footerLabel;
	public AppCompatButton cancelButton;
	public EditText patientIdField;
	public AppCompatButton retryButton;
	public Timer refreshTimer;
	public EditText patientNameField;
	public AppCompatButton connectButton;
	public EditText patientAgeField;
	public AppCompatButton fifthActionButton;
	public ProgressBar progressBar;
	public EditText patientDateField;
	public AppCompatButton scanButton;
	public TextView progressLabel;
	public EditText patientDeptField;
	public AppCompatButton deleteButton;
	public ImageView statusIcon;
	public EditText patientHospitalField;
	public AppCompatButton clearButton;
	public PopupWindow imagePopup;
	public EditText patientNotesField;
	public ImageView arrowIconLeft;
	public EditText patientTechField;
	public LinearLayout anchorLayout;
	public ImageView arrowIconRight;
	public ConnectionController bitmapLoader;
	public EditText patientDoctorField;
	public ImageView closeIcon2;
	public ImageView emptyIcon;
	public View editView;
	public EditText patientScanField;
	public ImageView anchorImage;
	public ImageView depthIcon;
	public PopupWindow editPopup;
	public StringResourceAdapter deviceAdapter;
	public ImageView fifthIconButton;
	public ImageView focusIcon;
	public View overlayView;
	public ImageView shortcutIcon;
	public ImageView scaleIcon;
	public PopupWindow activePopup;
	public PopupWindow patientPopup;
	public ImageView captureButton3;
	public ImageView playIcon;
	public Button confirmButton;
	public ImageView eighthIconButton;
	public ImageView infoIcon;
	public Button dismissButton;
	public ImageView cineButton;
	public ImageView zoomIcon;
	public Button neutralButton;
	public ImageView backArrowIcon;
	public ImageView annotateButton;
	public int pendingCount;
	public TextView messageText;
	public LinearLayout bottomBar2;
	public ImageView backButton;
	public long lastClickTime;
	public LinearLayout adminPanel;
	public TextView counterText;
	public ImageView backIcon;
	public boolean flagSet;
	public TextView secondaryLabel;
	public ImageView leftToolIcon;
	public GenericAdapter<PathItem> fileAdapter2;
	public PopupWindow inputPopup;
	public TextView averageText;
	public ImageView rightToolIcon;
	public GenericAdapter<DicomEntry> historyStore;
	public EditText inputField;
	public LinearLayout optionBar;
	public ImageView colorIcon;
	public TextView pathText;
	public OrientationEventListener orientationListener;
	public LinearLayout infoLayout;
	public LinearLayout bottomPanel4;
	public TextView sizeText;
	public LinearLayout extraLayout;
	public USInformationView infoView;
	public LinearLayout pathLayout;
	public LinearLayout filterLayout;
	public TextView hintText;
	public EditText serverNameField;
	public TextView countText2;
	public TextView modeText;
	public EditText serverAddressField;
	public TextView depthLabel;
	public TextView gainText;
	public EditText serverPortField;
	public TextView unitLabel;
	public TextView deviceNameText;
	public EditText remoteTitleField;
	public TextView valueLabel;
	public TextView cursorText;
	public EditText localTitleField;
	public RelativeLayout chartLayout;
	public View anchorView;
	public RelativeLayout listPanel;
	public DeviceListener dscListener;
	public PopupWindow settingsPopup2;
	public ImageView menuIcon;
	public ImageView bModeImage;
	public int currentMode;
	public List<String> examTypes;
	public TimeoutThread timeoutThread;
	public final Set<String> checkedPaths;
	public List<Bitmap> bitmaps;
	public List<PathItem> pathItems;
	public List<DicomEntry> historyItems;
	public boolean connected;
	public int selectedIndex;
	public int retryCount;
	public boolean scanning;
	public boolean frozen;
	public List<String> deviceNames;
	public int lastOrientation;
	public Handler uiHandler;

	public class TimeoutThread extends Thread {

		public boolean running = true;

		public void cancel() {
			running = false;
		}

		@Override
		public void run() {

			int s = 0;
			boolean stillRunning;
			//Timeout counter
			while ((stillRunning = running) && s < (15 * 60)) {
				try {
					// An interrupt is only logged; the second still counts, so interrupting does
					// not stop or shorten the countdown. Only cancel() does.
					sleep(1000L);
				} catch (Exception localException) {
					localException.printStackTrace();
				}
				s++;
			}
			//Notify the handler once the timeout has elapsed
			if (stillRunning) {
				Message localMessage = new Message();
				// uiHandler must be assigned before the countdown ends, or this send fails on the
				// worker thread.
				localMessage.what = 10007;
				uiHandler.sendMessage(localMessage);
			}
		}
	}

	/** Switches the layout for the given state (2: landscape, 1: portrait) */
	public final void handleStateChange(int target){
        if(target == 2){
            setLandscapeLayout(true);
        }else{
            if(target == 1){
                setLandscapeLayout(false);
            }
        }
	}

	/** Starts a new timeout thread, or stops the running one */
	public void setBannerVisible(boolean visible){
        if(visible){
            if(timeoutThread != null) {
                timeoutThread.cancel();
            }
            timeoutThread = new TimeoutThread();
            timeoutThread.start();
        }else{
            if(timeoutThread != null){
                timeoutThread.cancel();
	            timeoutThread = null;
            }
        }
	}

	public final void initOrientationListener() {
		orientationListener = new OrientationEventListener(this) {
			@Override
			public void onOrientationChanged(int orientation) {
			}
		};
	}

	/**
	 * Registers the device tasks and starts watching the Wi-Fi network
	 */
	public final void initDeviceConnection() {
		dscListener = new DeviceListener();

		Scheduler.Task task1 = new Scheduler.Task();
		task1.type = 1204;
		task1.code = 48129;
		Scheduler.getInstance(this).addTask(task1);
		
		Scheduler.Task task2 = new Scheduler.Task();
		task2.type = 1204;
		task2.code = 48140;
		Scheduler.getInstance(null).addTask(task2);
		
		Scheduler.Task task3 = new Scheduler.Task();
		task3.type = 1204;
		task3.code = 48156;
		Scheduler.getInstance(null).addTask(task3);
		
		Scheduler.Task task4 = new Scheduler.Task();
		task4.type = 1204;
		task4.code = 48136;
		Scheduler.getInstance(null).addTask(task4);
		
		Scheduler.Task task5 = new Scheduler.Task();
		task5.type = 1204;
		task5.code = 48383;
		Scheduler.getInstance(null).addTask(task5);
		
		AppConfig.initDefaultSettings();

		WifiSsidMonitor.getInstance(this).setAllowedSsids(Arrays.asList(AppConfig.SSID_LIST));
		WifiSsidMonitor.getInstance(null).setBlockedSsids(Arrays.asList(AppConfig.DEVICE_LIST));
		// State 2 starts the image codec, printer polling, the DSC manager and the refresh timer,
		// then returns. Every other state runs the block below instead.
		WifiSsidMonitor.getInstance(null).setListener(new WifiSsidMonitor.SsidListener() {

			@Override
			public void onStateChanged(int state) {
				if (state == 2) {
					ImageCodec.getInstance().attach(MainActivity.this);
					ImageCodec.getInstance().setEnabled(true);
					PrinterManager.getInstance(MainActivity.this).registerListener(getDeviceListener(MainActivity.this));
					PrinterManager.getInstance(null).startPolling(AppConfig.DEVICE_LIST);
					DscManager.start(MainActivity.this);
					invokeStartRefreshTimer(MainActivity.this);
					return;
				}
				CameraDevice.setLogger(new SettingsStore.Logger());
				AppConfig.applyDefaults(MainActivity.this);
				// Clearing first keeps exactly one scan handler registered, however often a non-2
				// state repeats.
				DeviceHub.getInstance(null).clearHandlers();
				DeviceHub.getInstance(null).addHandler(getScanListener(MainActivity.this));
				DeviceHub.getInstance(null).setEnabled(true);
			}

		});
		// Polling starts only after the lists and the listener are set, so the first state change
		// is not missed.
		WifiSsidMonitor.getInstance(null).setPolling(true);
	}

	public final void bindViews(){
		anchorLayout = findViewById(AppResources.ViewIds.anchor_layout);
		infoView = findViewById(AppResources.ViewIds.info_view);
		captureRoot = (RelativeLayout) findViewById(AppResources.ViewIds.capture_root);
		batteryIcon = findViewById(AppResources.ViewIds.battery_icon);
		progressBar = findViewById(AppResources.ViewIds.progress_bar);
		progressLabel = findViewById(AppResources.ViewIds.progress_label);
		colorIcon = findViewById(AppResources.ViewIds.color_icon);
		leftToolIcon = findViewById(AppResources.ViewIds.left_tool_icon);
		leftToolIcon.setOnClickListener(this);
		rightToolIcon = findViewById(AppResources.ViewIds.right_tool_icon);
		rightToolIcon.setOnClickListener(this);

		// The static record is replaced on every bind and shared with PatientUtil, so both refer
		// to the same object until the next bind.
		currentPatient = new PatientRecord();

		PatientUtil.setCurrent(currentPatient);
		bottomPanel4 = findViewById(AppResources.ViewIds.bottom_panel4);
		// The information panel is shown unless the preference was saved as false.
		boolean showInfo = PreferenceStore.getInstance(null).getBoolean("SHOW_INFORMATION", true);
		if(showInfo) {
			bottomPanel4.setVisibility(View.VISIBLE);
		}else{
			bottomPanel4.setVisibility(View.GONE);
		}
		hintText = findViewById(AppResources.ViewIds.hint_text);
		modeText = findViewById(AppResources.ViewIds.mode_text);
		gainText = findViewById(AppResources.ViewIds.gain_text);
		deviceNameText = findViewById(AppResources.ViewIds.device_name_text);
		cursorText = findViewById(AppResources.ViewIds.cursor_text);
		
		showPatient(currentPatient);
		// Each item is a scan mode. Tapping one stores it, applies it and updates the label.
		// Long-pressing lets the user rename it.
		fileAdapter = new StringResourceAdapter(this, examTypes, new StringResourceAdapter.ItemActionListener() {
			@Override
			public void onItemClick(int position, final String key, final String defaultValue) {
				// The previous mode is read before the new one overwrites it. The cardiac checks
				// below need both values.
				final String old = SettingsStore.getInstance(null).getString(AppConfig.getPrefKey());
				final String value = (String) getFileNames(MainActivity.this).get(position);
				SettingsStore.getInstance(null).putString(AppConfig.getPrefKey(), value);
				invokeApplyScanMode(MainActivity.this, value);
				String label = getFileAdapter(MainActivity.this).resolveLabel(value);
				getSortPopup(MainActivity.this).setText(label);
				// The view is refreshed only when the mode it now shows has not been set up yet.
				if(!BaseImageView2.initialized) { //new mode, not yet initialized
					//reinitialize view
					getServiceManager(MainActivity.this).refresh(true, false);
				}
				// The playlist is cleared only when the change crosses into or out of "cardiac".
				// Switching between two non-cardiac modes keeps it.
				if(old.equals("cardiac")){
					if(!value.equals("cardiac")){ //switching away from cardiac
						getPlaylistItems(MainActivity.this).clear();
					}
				}else{
					if(value.equals("cardiac")){ //switching to cardiac
						getPlaylistItems(MainActivity.this).clear();
					}
				}
				resetState(MainActivity.this);
				getDepthPopup(MainActivity.this).dismiss();
				setSortPopup(MainActivity.this, null);
			} 
			
			
			@Override
			public void onItemLongClick(int position, final String itemKey, final String itemValue) {
				//let the user rename the entry
	        	View parentLayout = View.inflate(MainActivity.this, AppResources.LayoutIds.edit_label_popup, null);
	        	// The popup is focusable so the EditText can take keyboard input.
	        	final PopupWindow popup = new PopupWindow(parentLayout, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
	    		
	    		popup.showAtLocation(getRootLayout(MainActivity.this), Gravity.CENTER, 0, 0);
	    		final EditText edittext = (EditText)parentLayout.findViewById(AppResources.ViewIds.edit_label_text);
	    		edittext.setText(itemValue);
	    		
	    		parentLayout.findViewById(AppResources.ViewIds.edit_label_ok).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String itemValue = edittext.getText().toString();
						// The new label is saved under "edit_" plus the item key, and the adapter
						// is redrawn so it shows the new label.
						PreferenceStore.getInstance(null).putString("edit_" + itemKey, itemValue);
						getFileAdapter(MainActivity.this).notifyDataSetChanged();
						popup.dismiss();
					}
				});
	    		
	    		parentLayout.findViewById(AppResources.ViewIds.edit_label_cancel).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(popup != null){
							popup.dismiss();
						}
					}
				});
			}
			
		});
		
		closeIcon2 = findViewById(AppResources.ViewIds.close_icon2);
		closeIcon2.setOnClickListener(this);
		anchorImage = findViewById(AppResources.ViewIds.anchor_image);
		anchorImage.setOnClickListener(this);
		fifthIconButton = findViewById(AppResources.ViewIds.fifth_icon_button);
		fifthIconButton.setOnClickListener(this);
		
		bottomBar2 = findViewById(AppResources.ViewIds.bottom_bar2);
		bottomBar2.setOnClickListener(this);
		shortcutIcon = findViewById(AppResources.ViewIds.shortcut_icon);
		shortcutIcon.setOnClickListener(this);
		captureButton3 = findViewById(AppResources.ViewIds.capture_button3);
		captureButton3.setOnClickListener(this);
		eighthIconButton = findViewById(AppResources.ViewIds.eighth_icon_button);
		eighthIconButton.setOnClickListener(this);
		cineButton = findViewById(AppResources.ViewIds.cine_button);
		cineButton.setOnClickListener(this);
		backArrowIcon = findViewById(AppResources.ViewIds.back_arrow_icon);
		backArrowIcon.setOnClickListener(this);
		counterText = findViewById(AppResources.ViewIds.counter_text);
		secondaryLabel = findViewById(AppResources.ViewIds.secondary_label);
		averageText = findViewById(AppResources.ViewIds.average_text);
		// Shows the default host and the label of the stored scan mode at startup.
		counterText.setText(AppConfig.getDefaultHost());
		String label = fileAdapter.resolveLabel(SettingsStore.getInstance(null).getString(AppConfig.getPrefKey()));
		averageText.setText(label);
		optionBar = findViewById(AppResources.ViewIds.option_bar);
		optionBar.setOnClickListener(this);
		infoLayout = findViewById(AppResources.ViewIds.info_layout);
		infoLayout.setOnClickListener(this);
		extraLayout = findViewById(AppResources.ViewIds.extra_layout);
		extraLayout.setOnClickListener(this);
		filterLayout = findViewById(AppResources.ViewIds.filter_layout);
		filterLayout.setOnClickListener(this);
		depthLabel = findViewById(AppResources.ViewIds.depth_label);
		unitLabel = findViewById(AppResources.ViewIds.unit_label);
		valueLabel = findViewById(AppResources.ViewIds.value_label);
		countText2 = findViewById(AppResources.ViewIds.count_text2);
		chartLayout = findViewById(AppResources.ViewIds.chart_layout);
		menuIcon = findViewById(AppResources.ViewIds.menu_icon);
		menuIcon.setOnClickListener(this);
		bModeImage = findViewById(AppResources.ViewIds.b_mode_image);
		bModeImage.setOnClickListener(this);
		bmModeImage = findViewById(AppResources.ViewIds.bm_mode_image);
		bmModeImage.setOnClickListener(this);
		colorModeImage = findViewById(AppResources.ViewIds.color_mode_image);
		colorModeImage.setOnClickListener(this);
		iconCenter = findViewById(AppResources.ViewIds.icon_center);
		iconCenter.setOnClickListener(this);
		fourthIcon = findViewById(AppResources.ViewIds.fourth_icon);
		fourthIcon.setOnClickListener(this);
		fifthIcon = findViewById(AppResources.ViewIds.fifth_icon);
		fifthIcon.setOnClickListener(this);
		
		listPanel = findViewById(AppResources.ViewIds.list_panel);
		iconFooter = findViewById(AppResources.ViewIds.icon_footer);
		iconFooter.setOnClickListener(this);
		pageIcon = findViewById(AppResources.ViewIds.page_icon);
		pageIcon.setOnClickListener(this);
		closeIcon = findViewById(AppResources.ViewIds.close_icon);
		closeIcon.setOnClickListener(this);
		anchorIcon = findViewById(AppResources.ViewIds.anchor_icon);
		anchorIcon.setOnClickListener(this);
		touchIcon = findViewById(AppResources.ViewIds.touch_icon);
		touchIcon.setOnClickListener(this);
		paletteIcon = findViewById(AppResources.ViewIds.palette_icon);
		paletteIcon.setOnClickListener(this);
		freezeIcon = findViewById(AppResources.ViewIds.freeze_icon);
		freezeIcon.setOnClickListener(this);
		
		controlPanel = findViewById(AppResources.ViewIds.control_panel);
		contentFrame = findViewById(AppResources.ViewIds.content_frame);
		durationText = findViewById(AppResources.ViewIds.duration_text);
		captureButton2 = findViewById(AppResources.ViewIds.capture_button2);
		captureButton2.setOnClickListener(this);		
		captureButton = findViewById(AppResources.ViewIds.capture_button);
		captureButton.setOnClickListener(this);
		gridLayout = findViewById(AppResources.ViewIds.grid_layout);
		actionButton = findViewById(AppResources.ViewIds.action_button);
		actionButton.setOnClickListener(this);
		cancelButton = findViewById(AppResources.ViewIds.cancel_button);
		cancelButton.setOnClickListener(this);
		retryButton = findViewById(AppResources.ViewIds.retry_button);
		retryButton.setOnClickListener(this);
		connectButton = findViewById(AppResources.ViewIds.connect_button);
		connectButton.setOnClickListener(this);
		fifthActionButton = (AppCompatButton)findViewById(AppResources.ViewIds.fifth_action_button);
		fifthActionButton.setOnClickListener(this);
		scanButton = (AppCompatButton)findViewById(AppResources.ViewIds.scan_button);
		scanButton.setOnClickListener(this);
		deleteButton = (AppCompatButton)findViewById(AppResources.ViewIds.delete_button);
		deleteButton.setOnClickListener(this);
		clearButton = (AppCompatButton)findViewById(AppResources.ViewIds.clear_button);
		clearButton.setOnClickListener(this);
		
		arrowIconLeft = (ImageView)findViewById(AppResources.ViewIds.arrow_icon_left);
		arrowIconLeft.setOnClickListener(this);
		arrowIconRight = (ImageView)findViewById(AppResources.ViewIds.arrow_icon_right);
		arrowIconRight.setOnClickListener(this);
		emptyIcon = (ImageView)findViewById(AppResources.ViewIds.empty_icon);
		emptyIcon.setOnClickListener(this);
		depthIcon = (ImageView)findViewById(AppResources.ViewIds.depth_icon);
		depthIcon.setOnClickListener(this);
		
		focusIcon = (ImageView)findViewById(AppResources.ViewIds.focus_icon);
		// Being clickable makes the view consume ACTION_DOWN. Without that, Android would send no
		// ACTION_MOVE events to this listener and the drag would never register.
		focusIcon.setClickable(true);
        // A horizontal drag steps the gain by 2 each time the finger passes 20 px from the last
        // step point. For example, a steady 65 px drag to the right gives 3 steps, +6.
        focusIcon.setOnTouchListener(new View.OnTouchListener() {
            public float lastX = 0.0F;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();

                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        lastX = event.getX();
                        break;

                    case MotionEvent.ACTION_MOVE:
                        float delta = event.getX() - lastX;
                        if (Math.abs(delta) > 20) { // Sensitivity threshold
                            if (delta > 0) {
                                AppConfig.setGain(AppConfig.getGain() + 2); // Increase gain
                            } else {
                                AppConfig.setGain(AppConfig.getGain() - 2); // Decrease gain
                            }
                            // The reference point moves to the current position, so a long drag
                            // gives repeated steps instead of one step per gesture.
                            lastX = event.getX(); // Reset lastX after change
                        }
                        break;
                }
                // The event is not consumed, so the view's own touch handling still runs.
                return false;
            }
        });
		
		scaleIcon = (ImageView)findViewById(AppResources.ViewIds.scale_icon);
		scaleIcon.setClickable(true);
		// A vertical swipe gives one zoom step per gesture, judged only when the finger lifts. A
		// move of 20 px or less does nothing. A downward swipe zooms in and an upward one zooms
		// out.
		scaleIcon.setOnTouchListener(new View.OnTouchListener() {
            public float lastY = 0.0F;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();

                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        lastY = event.getY();
                        break;

                    case MotionEvent.ACTION_UP:
                        float delta = event.getY() - lastY;
                        if (Math.abs(delta) > 20) { // Sensitivity threshold
                            if (delta > 0) {
                                AppConfig.zoomIn();
                            } else {
                                AppConfig.zoomOut();
                            }
                            lastY = event.getY(); // Reset lastY after change
                        }
                        break;
                }
                return false;
            }
        });

		playIcon = (ImageView)findViewById(AppResources.ViewIds.play_icon);
		playIcon.setOnClickListener(this);
		
		infoIcon = (ImageView)findViewById(AppResources.ViewIds.info_icon);
		infoIcon.setOnClickListener(this);
		zoomIcon = (ImageView)findViewById(AppResources.ViewIds.zoom_icon);
		zoomIcon.setOnClickListener(this);
		annotateButton = (ImageView)findViewById(AppResources.ViewIds.annotate_button);
		annotateButton.setOnClickListener(this);
		backButton = (ImageView)findViewById(AppResources.ViewIds.back_button);
		backButton.setOnClickListener(this);
		backIcon = (ImageView)findViewById(AppResources.ViewIds.back_icon);
		backIcon.setOnClickListener(this);
		
		statusIcon = (ImageView)findViewById(AppResources.ViewIds.status_icon);
		
		bitmapLoader = new ConnectionController();
		bitmapLoader.setCallback(new ConnectionController.BitmapCallback() {
			
			@Override
			public void onLoadStart(int index) {
			}
			
			@Override
			public void onLoadError(int index) {
			}
			
			
			@Override
			public void onLoadComplete(int index) {
				Bitmap bitmap = getImageSession(MainActivity.this).getBitmap(index);
				getStatusIcon(MainActivity.this).setImageBitmap(bitmap);
				if(getSettingsPopup(MainActivity.this) != null){
					getSettingsPopup(MainActivity.this).dismiss();
					setToastPopup(MainActivity.this, null);
				}
			}
		});
		// Called last, once every view above is bound.
		setChineseIcons();
		updateButtonStates();
		setToolIcons();
	}
}
