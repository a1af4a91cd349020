/*
 * Drives the main scanning screen: it binds the layout's controls, receives decoded frames from
 * two device stacks, keeps them in a bounded frame history and shows each one in the viewer that
 * matches its contents. Frames arrive on worker threads through ConnectionListener (device hub) or
 * DeviceListener (PrinterManager). Each frame is wrapped in a ReportBundle, appended to the shared
 * history list and passed to displaySeries, which attaches the chosen viewer and resets per-viewer
 * buffers whenever the viewer changes. Worker threads and timers reach the views only by posting
 * to uiHandler or through runOnUiThread. Capture, cine export, DICOM save and send, the worklist
 * query and the settings dialogs all start from the single onClick dispatcher. Several fields are
 * initialised to the same list, set or handler object, so a change made under one name shows under
 * all of them.
 */
package com.calnozo.wirelessusg4;

import android.Manifest;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calnozo.wirelessusg4.loop_view.LoopView;
import com.calnozo.wirelessusg4.view.BaseImageView;
import com.calnozo.wirelessusg4.view.BaseImageView2;
import com.calnozo.wirelessusg4.view.ColorScalePanel;
import com.calnozo.wirelessusg4.view.CompositeView;
import com.calnozo.wirelessusg4.view.EnhanceViewer;
import com.calnozo.wirelessusg4.view.ImageViewer;
import com.calnozo.wirelessusg4.view.MarkPanelView;
import com.calnozo.wirelessusg4.view.PwDscorViewer;
import com.calnozo.wirelessusg4.view.PwViewer;
import com.calnozo.wirelessusg4.view.ScanViewer;
import com.calnozo.wirelessusg4.view.USImageView;
import com.calnozo.wirelessusg4.view.USInformationView;
import com.mimero.jni.VesselFlow;
import com.mimero.magneticpositiondemo.jni.Needle;
import com.mimero.measurekit.USMarkView;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import app.dicom.BitmapUtil;
import app.dicom.DicomConfig;
import app.dicom.PatientUtil;
import app.dicom.PermissionUtil;
import app.dicom.StringChecks;
import app.dsc.BData;
import app.dsc.ColorData;
import app.dsc.Message2;
import app.dsc.PowerData;
import app.dsc.PwData;
import app.dsc.ScanBuffer;
import app.dsc.ScanResult;
import app.gallery.ConnectionController;
import app.measure.AngleMeasure;
import app.measure.AreaMeasure2;
import app.measure.AreaMeasureTool;
import app.measure.ArrowLine;
import app.measure.DepthMeasure;
import app.measure.DistanceCalipers;
import app.measure.HeartRateTool;
import app.measure.LengthRatioMeasure;
import app.measure.LineMeasure;
import app.measure.MeasureOverlay;
import app.measure.SpectrumVelocityTool;
import app.measure.TextAnnotation;
import app.measure.WeightOverlay;
import app.model.AppSettings;
import app.model.EditableSeries;
import app.model.PatientRecord;
import app.model.ReportBundle;
import app.probe.DefaultSensor;
import app.probe.DeviceBase;
import app.probe.ModuleKey;
import app.probe.ObservableStates;
import app.probe.PrinterManager;
import app.probe.Properties;
import app.record.DicomRecord;
import app.record.RecordDao;
import app.ui.adapter.DicomEntry;
import app.ui.adapter.GenericAdapter;
import app.ui.adapter.PathItem;
import app.ui.adapter.SparseViewHolder;
import app.ui.adapter.StringResourceAdapter;
import app.util.LayoutUtil;
import app.wifi.stream.AudioPlayer;
import app.wifi.stream.DeviceManager;
import app.wifi.stream.WifiSsidMonitor;
import control.Controller;
import control.SessionController;
import dicom.DicomCallback;
import dsc.DscManager;
import factory.ViewFactory;
import helpers.ActivityHelper;
import imaging.ImageCodec;
import imaging.ImageConfig;
import link.LinkHandler;
import app.measure.CurveMeasure;
import app.measure.DiameterLine;
import app.measure.MarkerTool;
import app.measure.VelocityCursor;
import app.measure.FatMeasureView;
import app.measure.HeartRateTool2;
import app.measure.LineMeasureTool;
import app.measure.DistanceMeasure;
import app.measure.SlopeMeasure;
import app.measure.FlowTrace;
import app.measure.VolumeMeasure;
import network.ConnectResult;
import network.DcmRegistry;
import network.PingRunner;
import app.probe.DeviceDescriptor;
import scan.ScanController;
import settings.SettingsStore;
import signal.ArrayRotator;
import tasks.BackgroundTask;
import ultrasound.BaseDevice;
import ultrasound.BaseTask;
import ultrasound.CameraDevice;
import ultrasound.DeviceHub;
import ultrasound.DeviceInfo;
import ultrasound.ModeSwitchProbe;
import ultrasound.PreferenceStore;
import ultrasound.ProbeBase;
import ultrasound.ProbeInterface;
import ultrasound.ProbeSettings;
import ultrasound.ScanDevice;
import ultrasound.TransmitController;
import usb.Scheduler;
import loop.LoopListener;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.Tag;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is the main scanning screen. Every button and popup item is routed through onClick by view
 * ID. TGC slider changes arrive through the SeekBar callbacks. Popup fields are set to null after
 * dismissal, so a null field means that popup is not showing.
 * <p>
 * Receives decoded frames, chooses the viewer that matches the packet contents and handles
 * capture, DICOM export and the icon and popup setup of the screen.
 * <p>
 * Screen whose controls are enabled or hidden by updateButtonStates from the flags
 * channelListEnabled, busy, hasSelection and connecting. An enabled control has alpha 1.0 and a
 * disabled one has alpha 0.5.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    /**
     * Message codes for uiHandler. Every value in this group reappears under a second name further
     * down (the MsgKey_ and MSG_CODE_ constants), and the handler switches on the number alone, so
     * either name reaches the same case. Only 10018, 10019 and 10020 have a case of their own:
     * 10018 redraws the worklist, 10019 closes the progress popup, and 10020 closes it and shows
     * msg.obj as a toast. 10017 and 10021 reach the default branch and do nothing.
     */
    public static final int MSG_LIST_ACTION = 10017;
    public static final int MSG_PATHS_LOADED = 10018;
    public static final int MSG_HIDE_PROGRESS = 10019;
    public static final int MSG_SHOW_TOAST = 10020;
    public static final int MSG_STATE_ACTION = 10021;
    /**
     * The patient that every header line, DICOM save and cine export reads. It is static and
     * replaced wholesale: bindViews creates a fresh empty record on each layout bind (onCreate and
     * every orientation switch through setLandscapeLayout), and a RESULT_OK from the patient
     * screen swaps in the record that screen returns. The worklist detail dialog and applyScanMode
     * edit it in place instead.
     */
    public static PatientRecord currentPatient;
    public static RelativeLayout mainLayout;
    /**
     * Handled codes in this group: 10001 shows one history frame during cine playback, 10002
     * refreshes the controls (the playback timer sends it as MSG_PLAYBACK_FINISHED), 10007 lets
     * the screen sleep again, 10014 shows the outcome of a DICOM send, 10015 reports a host that
     * did not answer a ping, and 10016 closes that result popup. 100021, 10006 and 10013 have no
     * case; 10013 also serves as the request code of the patient screen.
     */
    public static final int MSG_IMAGE_SHOW = 10001;
    public static final int MSG_RESET_STATE = 10002;
    public static final int MSG_IMAGE_EXTRA = 100021;
    public static final int MSG_TOOL_ACTION = 10006;
    public static final int MSG_CAPTURE_TIMEOUT = 10007;
    public static final int MSG_POPUP_ACTION = 10013;
    public static final int MSG_CONNECT_RESULT = 10014;
    public static final int MSG_PING_RESULT = 10015;
    public static final int MSG_DISMISS_INFO = 10016;
    public ImageView modeIcon;
    public boolean measureMode;
    public View dialogView;
    public ImageView gainIcon;
    /**
     * Whether the image is held frozen. While it is true, onScanStateChanged ignores scan changes
     * altogether, onEnabled only resumes a sweep, and the compare button skips taking a new
     * snapshot. isDataFrozen, isFreezed and setFreeze all use this field, and saveStudy clears it
     * at the end of an export.
     */
    public boolean frozen;
    /**
     * Result popup of a send or a failed ping (handler codes 10014 and 10015). It is written
     * through setPendingPopup or setInfoPopup and read through getInfoPopup or getVolumePopup, all
     * the same field. Code 10016, posted two seconds after the popup opens, dismisses it and sets
     * the field to null.
     */
    public PopupWindow infoPopup;
    public ImageView depthIcon;
    public ImageView focusIcon;
    /**
     * The settings refresh timer. startRefreshTimer replaces it only after releaseViews has
     * cancelled it and set it to null, so at most one of these timers runs at a time.
     */
    public Timer refreshTimer;
    public ImageView zoomIcon;
    public int popupOffset;
    public ImageView freezeIcon;
    public View settingsView;
    public ImageView saveIcon;
    /**
     * The settings dialog opened from the settings button. It is set to null wherever it is
     * dismissed, so the close, apply, reset and DICOM buttons test it before dismissing.
     */
    public PopupWindow settingsPopup;
    public ImageView menuIcon;
    public ImageView thumbnailImage;
    public TextView settingsTitle;
    public ImageView batteryIcon;
    /**
     * The viewer that displaySeries attached for the latest frame. It is null until the first
     * frame, which is why getServiceManager falls back to the B-mode panel instance. A different
     * value between two consecutive frames triggers the history and buffer reset in displaySeries.
     */
    public BaseImageView2 currentView;
    public LinearLayout settingsList;
    public ImageView wifiIcon;
    /**
     * Viewer menu popup built by showViewPopup. The touch listener on its content view dismisses
     * it and sets this field to null.
     */
    public PopupWindow menuPopup;
    public LinearLayout settingsPanel;
    public ImageView probeIcon;
    public View menuView;
    public PopupWindow networkPopup;
    public ImageView colorIcon;
    public PopupWindow deletePopup;
    public View networkView;
    public USImageButton captureButton;
    public StringResourceAdapter deviceAdapter;
    public PopupWindow networkEditPopup;
    public USImageButton recordButton;
    public LinearLayout networkPanel;
    public LinearLayout toolbar;
    public LinearLayout addressPanel;
    public FrameLayout contentFrame;
    public ScanController scanController;
    public LinearLayout dnsPanel;
    public TextView titleText;
    /**
     * Colour index of the last frame seen in duplex mode while colour sync is on. Each new frame's
     * B data is compared with it: a different value resends the colour action, restarts the
     * delayed PW switch and then becomes the new reference. The switch therefore happens once per
     * change of index, not once per frame.
     */
    public float lastColorIndex;
    public TextView networkTitle;
    public GridLayout gridLayout;
    /**
     * The pending delayed PW request. displaySeries, onScanStateChanged (through
     * getDelayedPingThread, which returns this same field) and DeviceListener.onEnabled each
     * cancel it before storing and starting a new one, so only the most recent request can fire.
     */
    public DelayThread delayThread;
    public TextView addressLabel;
    public AppCompatButton scanButton;
    public boolean scanning;
    public TextView dnsLabel;
    public AppCompatButton deleteButton;
    public int selectedItem;
    public EditText ipInput;
    public AppCompatButton clearButton;
    public Timer sequenceTimer;
    public EditText maskInput;
    public AppCompatButton confirmButton;
    public EditText gatewayInput;
    public AppCompatButton cancelButton;
    public ProgressBar progressBar;
    public EditText dnsInput;
    public AppCompatButton retryButton;
    public TextView progressLabel;
    public EditText secondaryDnsInput;
    public AppCompatButton connectButton;
    public ImageView previewImage;
    public EditText serverIpInput;
    public AppCompatButton sendButton;
    /**
     * The non-focusable progress popup shown while a worklist query or a send runs.
     * getActivePopup, getProgressPopup and their setters all use this field. Every result case in
     * uiHandler dismisses it first, and the worklist dialog's dismiss listener closes it as well.
     */
    public PopupWindow progressPopup;
    public EditText serverPortInput;
    public ImageView playIcon;
    public EditText aeTitleInput;
    public LinearLayout imageContainer;
    public ImageView pauseIcon;
    /**
     * Serves two roles. It is the image list's RecyclerView adapter (loadImageList hands it the
     * decoded bitmaps and installs it), and it is the source of the bitmap shown when a load
     * completes. Its callback closes the image list popup afterwards.
     */
    public ConnectionController bitmapLoader;
    public EditText localAeTitleInput;
    public ImageView backIcon;
    public ImageView prevIcon;
    public View deleteView;
    public EditText stationNameInput;
    public ImageView homeIcon;
    public ImageView nextIcon;
    public PopupWindow listPopup;
    public StringResourceAdapter fileAdapter;
    public ImageView infoIcon;
    public ImageView deleteIcon;
    public View filterView;
    public ImageView helpIcon;
    public ImageView shareIcon;
    public PopupWindow filterPopup;
    public PopupWindow keyPopup;
    public ImageView settingsIcon;
    public ImageView measureIcon;
    public Button keyConfirmButton;
    public ImageView logoIcon;
    public ImageView annotateIcon;
    public Button keyCancelButton;
    public ImageView lockIcon;
    public ImageView bodyMarkIcon;
    public Button keyClearButton;
    public ImageView centerIcon;
    public ImageView cineIcon;
    public int connectionState;
    public TextView keyTitle;
    public LinearLayout sideBar;
    public ImageView arrowUpIcon;
    public long lastActionTime;
    public LinearLayout keyPanel;
    public TextView depthLabel;
    public ImageView arrowDownIcon;
    /**
     * Set from isPaused by refreshAll, together with deviceConnected and channelListEnabled.
     */
    public boolean connected;
    public Button keySaveButton;
    public TextView gainLabel;
    public ImageView arrowLeftIcon;
    public GenericAdapter<DicomEntry> historyStore;
    public PopupWindow inputPopup;
    public TextView frequencyLabel;
    public ImageView arrowRightIcon;
    public GenericAdapter<PathItem> pathAdapter;
    public EditText keyInput;
    public LinearLayout leftPanel;
    public ImageView colorModeIcon;
    public TextView pathTitle;
    public OrientationEventListener orientationListener;
    public LinearLayout rightPanel;
    public LinearLayout bottomBar;
    public TextView pathLabel;
    public LinearLayout topPanel;
    public USInformationView infoView;
    public LinearLayout pathPanel;
    public LinearLayout centerPanel;
    public TextView patientIdText;
    public EditText patientIdInput;
    public TextView modeLabel;
    public TextView patientNameText;
    public EditText patientNameInput;
    public TextView frameLabel;
    public TextView patientSexText;
    public EditText patientSexInput;
    public TextView timeLabel;
    public TextView patientAgeText;
    public EditText patientAgeInput;
    public TextView dateLabel;
    public TextView commentText;
    public EditText commentInput;
    public RelativeLayout imageLayout;
    /**
     * Device hub listener, created in onCreate. The Wi-Fi callback in initDeviceConnection
     * registers it with DeviceHub after clearing the hub's handlers, and onDestroy removes it.
     */
    public ConnectionListener connectionListener;
    public View inputView;
    public RelativeLayout overlayLayout;
    /**
     * PrinterManager listener. It is created at the start of initDeviceConnection so that it
     * exists before the Wi-Fi callback registers it, and onDestroy removes it.
     */
    public DeviceListener deviceListener;
    public PopupWindow activePopup;
    public ImageView statusIcon;
    public ImageConfig imageConfig;
    public ImageView signalIcon;
    public boolean editing;
    public final int PLAY_MODE_LIVE = 0;
    public final int PLAY_MODE_STEP = 1;
    public final int PLAY_MODE_REPLAY = 2;
    public final String KEY_IMAGE_INDEX = "image_index";
    public final String KEY_OPEN_AUDIO = "open_audio";
    /**
     * The frame history, newest last. Field initialisers run in order, so reportBundles, entries
     * and cineFrames below are set to this same list; clearing or trimming under any of those
     * names changes all of them. Both listeners append live frames and drop the oldest entry once
     * the size reaches AppConfig.maxCacheSize or AppConfig.maxFrames. Playback, the step messages,
     * cine export and the frame-rate estimate all read it.
     */
    public List<ReportBundle> playlistItems = new ArrayList<>();
    /**
     * Read only by updateButtonStates. While true it disables the history tools, the capture tools
     * and the preset controls, on top of whatever the live and idle passes chose.
     */
    public boolean hasSelection = false;
    /**
     * Index into the history of the frame shown. Each live frame sets it to the last index, the
     * step messages move it by one within 0..size-1, and the playback timer advances it past the
     * end to signal completion. getFrameCount, getCurrentIndex and setCurrentIndex use this field
     * too, and viewers are told playIndex + 1 as a 1-based frame number.
     */
    public int playIndex = 0;
    /**
     * The newest frame; setCurrentItem writes it and currentFrame together.
     */
    public ReportBundle currentEntry = null;
    public List<String> deviceNames = new ArrayList<>();
    /**
     * The 15-minute screen timeout counter; setBannerVisible replaces or cancels it.
     */
    public TimeoutThread timeoutThread = null;
    public final Set<String> selectedFiles = new HashSet<>();
    /**
     * Bitmaps of the image list popup. loadImageList clears them and decodes them again on every
     * call.
     */
    public List<Bitmap> bitmapList = new ArrayList<>();
    /**
     * Worklist results. worklistEntries below is initialised to this same list, and
     * getSelectedItems, getWorklistEntries and the worklist adapter all reach it through that
     * name.
     */
    public List<DicomEntry> historyItems = new ArrayList<>();
    /**
     * Local .dcm files shown in the worklist dialog's local tab. fileItems and localFiles below
     * are this same list, so loadDcmFiles, which fills fileItems, fills what the local file
     * adapter shows.
     */
    public List<PathItem> pathItems = new ArrayList<>();
    public boolean active = true;
    public int viewWidth = 0;
    public int viewHeight = 0;
    public boolean loading = false;
    public boolean dirty = false;
    public List<String> historyEntries = new ArrayList<>();
    public int orientation = 1;

    /**
     * Runs on the thread that constructs the activity, the main thread, because the no-argument
     * Handler constructor binds to the current thread's looper. Worker threads and the playback
     * timer reach the views only by posting here. The field handler further down holds the same
     * object.
     */
    public Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                // Step back one frame. It is ignored while the probe is live (busy) or when the
                // first frame is shown. Example: with playIndex 3, the frame at index 2 is shown
                // as frame number 3 in step mode 0, and the viewer is put in play state 2.
                case 8193:
                    if (!isRecording(MainActivity.this) && getPlayIndex(MainActivity.this) > 0) {
                        setPlayIndex(MainActivity.this, getPlayIndex(MainActivity.this) - 1);
                        ReportBundle item = (ReportBundle) getPlaylistItems(MainActivity.this).get(getPlayIndex(MainActivity.this));
                        showEntry(MainActivity.this, item, 0, getPlayIndex(MainActivity.this) + 1, false);
                        BaseImageView2.getCurrent().setPlayState(2);
                    }
                    break;
                // Step forward one frame, bounded by the last history index. With 10 frames and
                // playIndex 9 the message does nothing.
                case 8194:
                    if (!isRecording(MainActivity.this) && getPlayIndex(MainActivity.this) < getPlaylistItems(MainActivity.this).size() - 1) {
                        setPlayIndex(MainActivity.this, getPlayIndex(MainActivity.this) + 1);
                        ReportBundle item = (ReportBundle) getPlaylistItems(MainActivity.this).get(getPlayIndex(MainActivity.this));
                        showEntry(MainActivity.this, item, 0, getPlayIndex(MainActivity.this) + 1, false);
                        BaseImageView2.getCurrent().setPlayState(2);
                    }
                    break;
                // Switches the composite view to sub-mode 0, and acts only when the composite view
                // is the one shown. If the probe is live and the mode really changes, the history
                // and the buffers of the active sub-view are emptied first, so the next frames
                // start a fresh history.
                case 8196:
                    if (BaseImageView2.getCurrent() == CompositeView.getInstance(MainActivity.this)) {
                        if (isRecording(MainActivity.this) && CompositeView.getInstance(null).getMode() != 0) {
                            getPlaylistItems(MainActivity.this).clear();
                            // B-mode sub-views keep their own scan buffer and PW sub-views keep
                            // spectrum state in DeviceManager; each is reset only for its own view
                            // type.
                            if (CompositeView.getInstance(null).getActiveView() instanceof BaseImageView) {
                                ScanBuffer.getInstance().clear();
                            }

                            if (CompositeView.getInstance(null).getActiveView() instanceof PwViewer) {
                                DeviceManager.getInstance().reset();
                            }
                        }
                        CompositeView.getInstance(null).setMode(0);
                    }
                    break;
                // Same as the case above, for sub-mode 1.
                case 8197:
                    if (BaseImageView2.getCurrent() == CompositeView.getInstance(MainActivity.this)) {
                        if (isRecording(MainActivity.this) && CompositeView.getInstance(null).getMode() != 1) {
                            getPlaylistItems(MainActivity.this).clear();
                            if (CompositeView.getInstance(null).getActiveView() instanceof BaseImageView) {
                                ScanBuffer.getInstance().clear();
                            }

                            if (CompositeView.getInstance(null).getActiveView() instanceof PwViewer) {
                                DeviceManager.getInstance().reset();
                            }
                        }
                        CompositeView.getInstance(null).setMode(1);
                    }
                    break;
                // One playback tick. The timer posts the index it is about to show. The index is
                // checked against the current size because the history can be trimmed or cleared
                // between posting and handling. The frame is shown in playback mode 2, with audio
                // as requested.
                case MSG_IMAGE_SHOW:
                    Bundle args = msg.getData();

                    int frameNumber = args.getInt(KEY_IMAGE_INDEX);
                    if (frameNumber <= getPlaylistItems(MainActivity.this).size() - 1) {
                        boolean hasAudio = args.getBoolean(KEY_OPEN_AUDIO);
                        ReportBundle item = (ReportBundle) getPlaylistItems(MainActivity.this).get(frameNumber);
                        showEntry(MainActivity.this, item, 2, frameNumber + 1, hasAudio);
                    }
                    break;
                case MSG_RESET_STATE:
                    resetState(MainActivity.this);
                    break;
                case MSG_CAPTURE_TIMEOUT:
                    setCaptureRunning(false);
                    break;
                // Outcome of a DICOM send; the send thread posts it as MSG_SEND_RESULT, which has
                // the same value. The progress popup is closed, a 200 dp result popup is built
                // around a freshly inflated layout and centred on rootLayout, and the icon and
                // text are chosen from the result.
                case MSG_CONNECT_RESULT: {
                    if (getActivePopup(MainActivity.this) != null) {
                        getActivePopup(MainActivity.this).dismiss();
                        setActivePopup(MainActivity.this, null);
                    }

                    ConnectResult cresult = (ConnectResult) msg.obj;

                    /* 弹出提示Dialog */
                    setLastTouchedView(MainActivity.this, View.inflate(MainActivity.this, R.layout.popup_result, null));
                    // The order matters here. dialogView must hold the inflated layout before the
                    // popup is built around it, and the popup must be stored before getInfoPopup
                    // can show it. Code 10016 later dismisses it through the same field.
                    setPendingPopup(MainActivity.this, new PopupWindow(getDialogView(MainActivity.this), (int) (MyApplication.getDipToPx() * 200.0F), ViewGroup.LayoutParams.WRAP_CONTENT, true));
                    getInfoPopup(MainActivity.this).showAtLocation(getRootLayout(MainActivity.this), Gravity.CENTER, 0, 0);

                    ImageView iv = (ImageView) getDialogView(MainActivity.this).findViewById(R.id.result_icon);
                    TextView tv = (TextView) getDialogView(MainActivity.this).findViewById(R.id.result_text);

                    // Only status 0 with no failed transfers counts as success. Anything else
                    // shows the error code and message from the result.
                    if (cresult.status == 0 && cresult.failed == 0) {
                        iv.setImageResource(R.drawable.ic_result_info);
                        tv.setText(getResources().getString(R.string.connect_success));
                    } else {
                        iv.setImageResource(R.drawable.ic_result_error);
                        tv.setText(getResources().getString(R.string.connect_failed) + " " + cresult.errorCode + " " +
                                getResources().getString(R.string.error_detail) + " " + cresult.errorMessage);
                    }

                    // Reloads the local file list with the dialog's four search fields. The send
                    // button sits in the worklist dialog, and that dialog points idEdit, nameEdit,
                    // accessionField and patientSexInput at its ID, name, accession and date
                    // fields, so all four are bound by the time a send result arrives. The date
                    // field's text is the fourth argument.
                    applyConnectionInfo(MainActivity.this, getIdEdit(MainActivity.this).getText().toString(), getNameEdit(MainActivity.this).getText().toString(), getAccessionEdit(MainActivity.this).getText().toString(), getSexEdit(MainActivity.this).getText().toString());

                    // Clears sendInProgress, which re-enables the send button; onClick ignores
                    // that button while a ping or a send runs.
                    setSaving(MainActivity.this, false);

                    // 延迟移除
                    new Thread() {
                        @Override
                        public void run() {
                            super.run();

                            try {
                                Thread.sleep(2000L);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            Message dismissMessage = new Message();
                            dismissMessage.what = MSG_DISMISS_INFO;
                            MainActivity.this.uiHandler.sendMessage(dismissMessage);
                        }
                    }.start();

                    break;
                }
                // Reports a host that did not answer a ping; the worklist search and the send
                // thread post it as MSG_PING_FAILED. Both posters send only when the exit code is
                // non-zero and the output is empty or contains "100% packet loss". That is exactly
                // the negation of connSuccess, so a result from those paths always takes the
                // failure branch and names the host.
                case MSG_PING_RESULT: {
                    if (getActivePopup(MainActivity.this) != null) {
                        getActivePopup(MainActivity.this).dismiss();
                        setActivePopup(MainActivity.this, null);
                    }

                    PingRunner.PingResult result = (PingRunner.PingResult) msg.obj;
                    boolean connSuccess = result.exitCode == 0 || (!result.output.isEmpty() && result.output.indexOf("100% packet loss") == -1);

                    /* 弹出提示Dialog */
                    setLastTouchedView(MainActivity.this, View.inflate(MainActivity.this, R.layout.popup_result, null));
                    setPendingPopup(MainActivity.this, new PopupWindow(getDialogView(MainActivity.this), (int) (MyApplication.getDipToPx() * 200.0F), ViewGroup.LayoutParams.WRAP_CONTENT, true));
                    getInfoPopup(MainActivity.this).showAtLocation(getRootLayout(MainActivity.this), Gravity.CENTER, 0, 0);

                    ImageView imageView = (ImageView) getDialogView(MainActivity.this).findViewById(R.id.result_icon);
                    TextView textView = (TextView) getDialogView(MainActivity.this).findViewById(R.id.result_text);

                    if (connSuccess) {
                        imageView.setImageResource(R.drawable.ic_result_success);
                        String strResult = result.output;
                        // Shows the summary after the last "---" of the ping output. If there is
                        // no "---", lastIndexOf returns -1 and the text starts at index 2.
                        textView.setText(strResult.substring(strResult.lastIndexOf("---") + 3));
                    } else {
                        imageView.setImageResource(R.drawable.ic_result_info);
                        textView.setText(getResources().getString(R.string.ping_failed) + " " + result.host);
                    }

                    // Clears the loading flag. The ping threads have already cleared
                    // pingInProgress themselves before posting.
                    setLoading(MainActivity.this, false);

                    // 延迟移除
                    new Thread() {
                        @Override
                        public void run() {
                            super.run();

                            try {
                                Thread.sleep(2000L);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            Message dismissMessage = new Message();
                            dismissMessage.what = MSG_DISMISS_INFO;
                            MainActivity.this.uiHandler.sendMessage(dismissMessage);
                        }
                    }.start();

                    break;
                }
                // Posted two seconds after a result popup opens. The null check covers a popup
                // that is already gone.
                case MSG_DISMISS_INFO:
                    if (getInfoPopup(MainActivity.this) != null) {
                        getInfoPopup(MainActivity.this).dismiss();
                        setPendingPopup(MainActivity.this, null);
                    }
                    break;
                case MSG_PATHS_LOADED:
                    if (getActivePopup(MainActivity.this) != null) {
                        getActivePopup(MainActivity.this).dismiss();
                        setActivePopup(MainActivity.this, null);
                    }
                    // The worklist callback posts this after each entry it adds; the worklist list
                    // is refreshed after the active popup is closed.
                    getWorklistAdapter(MainActivity.this).notifyDataSetChanged();
                    break;
                // Closes the progress popup and nothing else.
                case MSG_HIDE_PROGRESS:
                    if (getActivePopup(MainActivity.this) != null) {
                        getActivePopup(MainActivity.this).dismiss();
                        setActivePopup(MainActivity.this, null);
                    }
                    break;
                // A worklist query failure. DicomReceiveCallback.onFailed posts the exception's
                // localized message here; the progress popup is closed and the text is shown as a
                // short toast.
                case MSG_SHOW_TOAST: {
                    if (getActivePopup(MainActivity.this) != null) {
                        getActivePopup(MainActivity.this).dismiss();
                        setActivePopup(MainActivity.this, null);
                    }

                    String str = (String) msg.obj;
                    Toast.makeText(MainActivity.this, str, Toast.LENGTH_SHORT).show();
                    break;
                }
                default:
                    break;
            }
        }
    };

    public static PopupWindow getListPopup(MainActivity activity) {
        return activity.listPopup;
    }

    public static void invokeSetToolIcons(MainActivity activity) {
        activity.setToolIcons();
    }

    public static EditText getAeTitleInput(MainActivity activity) {
        return activity.aeTitleInput;
    }

    /**
     * The buttons' states again, the play button's too (MSG_RESET_STATE, also the end of a cine
     * playback, routes here).
     */
    public static void resetState(MainActivity activity) {
        activity.updateButtonStates();
        activity.updatePlayButton();
    }

    public static EditText getLocalAeTitleInput(MainActivity activity) {
        return activity.localAeTitleInput;
    }

    public static void invokeShowPatient(MainActivity activity, PatientRecord record) {
        activity.showPatient(record);
    }

    public static EditText getStationNameInput(MainActivity activity) {
        return activity.stationNameInput;
    }

    /**
     * Forwards its four arguments unchanged to loadDcmFiles, whose filters match the first to
     * fourth "_"-separated parts of each file name in the same order.
     */
    public static void applyConnectionInfo(MainActivity activity, String first, String second, String third, String fourth) {
        activity.loadDcmFiles(first, second, third, fourth);
    }

    public static LinearLayout getKeyPanel(MainActivity activity) {
        return activity.keyPanel;
    }

    public static DeviceListener getDeviceListener(MainActivity activity) {
        return activity.deviceListener;
    }

    public static long getLastActionTime(MainActivity activity) {
        return activity.lastActionTime;
    }

    public static StringResourceAdapter getDeviceAdapter(MainActivity activity) {
        return activity.deviceAdapter;
    }

    public static List getDeviceNames(MainActivity activity) {
        return activity.deviceNames;
    }

    public static ImageView getPreviewImage(MainActivity activity) {
        return activity.previewImage;
    }

    public static PopupWindow getMenuPopup(MainActivity activity) {
        return activity.menuPopup;
    }

    public static ImageView getBackIcon(MainActivity activity) {
        return activity.backIcon;
    }

    public static TextView getPathTitle(MainActivity activity) {
        return activity.pathTitle;
    }

    public static DelayThread getDelayThread(MainActivity activity) {
        return activity.delayThread;
    }

    public static TextView getFrequencyLabel(MainActivity activity) {
        return activity.frequencyLabel;
    }

    public static Set getSelectedFiles(MainActivity activity) {
        return activity.selectedFiles;
    }

    public static TextView getPathLabel(MainActivity activity) {
        return activity.pathLabel;
    }

    public static List getPlaylistItems(MainActivity activity) {
        return activity.playlistItems;
    }

    public static int getViewWidth(MainActivity activity) {
        return activity.viewWidth;
    }

    public static ImageView getThumbnailImage(MainActivity activity) {
        return activity.thumbnailImage;
    }

    public static PopupWindow getInfoPopup(MainActivity activity) {
        return activity.infoPopup;
    }

    public static ReportBundle getCurrentEntry(MainActivity activity) {
        return activity.currentEntry;
    }

    public static View getDialogView(MainActivity activity) {
        return activity.dialogView;
    }

    public static int getPlayIndex(MainActivity activity) {
        return activity.playIndex;
    }

    public static int getViewHeight(MainActivity activity) {
        return activity.viewHeight;
    }

    public static BaseImageView2 getCurrentView(MainActivity activity) {
        return activity.currentView;
    }

    public static USInformationView getInfoView(MainActivity activity) {
        return activity.infoView;
    }

    public static int getSelectedItem(MainActivity activity) {
        return activity.selectedItem;
    }

    public static ProgressBar getProgressBar(MainActivity activity) {
        return activity.progressBar;
    }

    public static EditText getIpInput(MainActivity activity) {
        return activity.ipInput;
    }

    public static TextView getProgressLabel(MainActivity activity) {
        return activity.progressLabel;
    }

    public static EditText getMaskInput(MainActivity activity) {
        return activity.maskInput;
    }

    public static GenericAdapter getListAdapter(MainActivity activity) {
        return activity.pathAdapter;
    }

    public static EditText getDnsInput(MainActivity activity) {
        return activity.dnsInput;
    }

    public static List getPathItems(MainActivity activity) {
        return activity.pathItems;
    }

    public static EditText getGatewayInput(MainActivity activity) {
        return activity.gatewayInput;
    }

    public static void setDelayThread(MainActivity activity, DelayThread thread) {
        activity.delayThread = thread;
    }

    public static EditText getSecondaryDnsInput(MainActivity activity) {
        return activity.secondaryDnsInput;
    }

    public static void setCurrentEntry(MainActivity activity, ReportBundle entry) {
        activity.currentEntry = entry;
    }

    public static EditText getServerIpInput(MainActivity activity) {
        return activity.serverIpInput;
    }

    public static void setPlayIndex(MainActivity activity, int index) {
        activity.playIndex = index;
    }

    public static EditText getServerPortInput(MainActivity activity) {
        return activity.serverPortInput;
    }

    public static void setSelectedItem(MainActivity activity, int item) {
        activity.selectedItem = item;
    }

    public static GenericAdapter getHistoryStore(MainActivity activity) {
        return activity.historyStore;
    }

    public static void setFilterPopup(MainActivity activity, PopupWindow popup) {
        activity.filterPopup = popup;
    }

    public static List getHistoryItems(MainActivity activity) {
        return activity.historyItems;
    }

    public static void setProgressPopup(MainActivity activity, PopupWindow popup) {
        activity.progressPopup = popup;
    }

    public static View getNetworkView(MainActivity activity) {
        return activity.networkView;
    }

    public static void setDeletePopup(MainActivity activity, PopupWindow popup) {
        activity.deletePopup = popup;
    }

    public static PopupWindow getFilterPopup(MainActivity activity) {
        return activity.filterPopup;
    }

    public static void setEditing(MainActivity activity, boolean flag) {
        activity.editing = flag;
    }

    public static View getFilterView(MainActivity activity) {
        return activity.filterView;
    }

    public static void setLoading(MainActivity activity, boolean flag) {
        activity.loading = flag;
    }

    public static LinearLayout getPathPanel(MainActivity activity) {
        return activity.pathPanel;
    }

    public static void setMeasureMode(MainActivity activity, boolean flag) {
        activity.measureMode = flag;
    }

    public static EditText getPatientAgeInput(MainActivity activity) {
        return activity.patientAgeInput;
    }

    /*
     * Accessors the pieces call under names no piece wrote; each points at the member that holds
     * the value.
     */
    public static PopupWindow getActivePopup(MainActivity activity) {
        // Same field as getProgressPopup. The handler's result cases close the search or send
        // progress popup through this name.
        return activity.progressPopup;
    }

    public static void setActivePopup(MainActivity activity, PopupWindow popup) {
        activity.progressPopup = popup;
    }

    /**
     * Writes infoPopup, the field that getInfoPopup and getVolumePopup read and that setInfoPopup
     * also writes.
     */
    public static void setPendingPopup(MainActivity activity, PopupWindow popup) {
        activity.infoPopup = popup;
    }

    public static PopupWindow getVolumePopup(MainActivity activity) {
        return activity.infoPopup;
    }

    /**
     * Writes dialogView, which showViewPopup also uses for the viewer menu's content. The result
     * handler stores the result layout here and reads its icon and text views back through
     * getDialogView.
     */
    public static void setLastTouchedView(MainActivity activity, View view) {
        activity.dialogView = view;
    }

    /**
     * Returns accessionField, which the worklist dialog points at its accession filter; the field
     * is null until that dialog has been opened.
     */
    public static EditText getAccessionEdit(MainActivity activity) {
        return activity.accessionField;
    }

    /**
     * Returns patientSexInput, which the worklist dialog sets to its date filter input.
     */
    public static EditText getSexEdit(MainActivity activity) {
        return activity.patientSexInput;
    }

    /**
     * Returns busy, which is true while the probe is live; the step messages in uiHandler are
     * ignored then.
     */
    public static boolean isRecording(MainActivity activity) {
        return activity.busy;
    }

    public static void setBusy(MainActivity activity, boolean busy) {
        activity.busy = busy;
    }

    /**
     * isDataFrozen and isFreezed read the same frozen field.
     */
    public static boolean isDataFrozen(MainActivity activity) {
        return activity.frozen;
    }

    public static boolean isFreezed(MainActivity activity) {
        return activity.frozen;
    }

    public static void setFreeze(MainActivity activity, boolean frozen) {
        activity.frozen = frozen;
    }

    /**
     * worklistPopup under another name. The worklist detail dialog's confirm closes the worklist
     * dialog through it.
     */
    public static PopupWindow getOverlayPopup(MainActivity activity) {
        return activity.worklistPopup;
    }

    public static void setOverlayPopup(MainActivity activity, PopupWindow popup) {
        activity.worklistPopup = popup;
    }

    /**
     * Returns examTypes, the preset names of the connected probe, which fileAdapter lists;
     * presetNames is the same list.
     */
    public static List getFileNames(MainActivity activity) {
        return activity.examTypes;
    }

    public static StringResourceAdapter getFileAdapter(MainActivity activity) {
        return activity.fileAdapter;
    }

    /**
     * Returns averageText, the preset name label. getPresetLabel returns it too, and bindViews
     * also stores it as presetLabel.
     */
    public static TextView getSortPopup(MainActivity activity) {
        return activity.averageText;
    }

    public static TextView getPresetLabel(MainActivity activity) {
        return activity.averageText;
    }

    /**
     * getDepthPopup, setSortPopup, getPresetPopup and setPresetPopup all use presetPopup, the
     * preset list popup.
     */
    public static PopupWindow getDepthPopup(MainActivity activity) {
        return activity.presetPopup;
    }

    public static void setSortPopup(MainActivity activity, PopupWindow popup) {
        activity.presetPopup = popup;
    }

    public static PopupWindow getPresetPopup(MainActivity activity) {
        return activity.presetPopup;
    }

    public static void setPresetPopup(MainActivity activity, PopupWindow popup) {
        activity.presetPopup = popup;
    }

    /** The viewer shown, or before any frame the B viewer the first frames go to. */
    public static BaseImageView2 getServiceManager(MainActivity activity) {
        return activity.currentView != null ? activity.currentView : MarkPanelView.getInstance(activity, false, false);
    }

    public static ConnectionController getImageSession(MainActivity activity) {
        return activity.bitmapLoader;
    }

    public static ImageView getStatusIcon(MainActivity activity) {
        return activity.statusIcon;
    }

    /**
     * settingsPopup2 is the image list popup that loadImageList opens; the loader's completion
     * callback dismisses it through this pair.
     */
    public static PopupWindow getSettingsPopup(MainActivity activity) {
        return activity.settingsPopup2;
    }

    public static void setToastPopup(MainActivity activity, PopupWindow popup) {
        activity.settingsPopup2 = popup;
    }

    public static ConnectionListener getScanListener(MainActivity activity) {
        return activity.connectionListener;
    }

    public static TextView getTitleText(MainActivity activity) {
        return activity.titleText;
    }

    /**
     * Returns titleText, which bindViews points at counterText. The device hub listener writes the
     * probe prefix here, and PrinterManager's listener writes the module label.
     */
    public static TextView getProbeLabel(MainActivity activity) {
        return activity.titleText;
    }

    /**
     * leftToolIcon and rightToolIcon are the two live/frozen indicators.
     */
    public static ImageView getLeftOverlay(MainActivity activity) {
        return activity.leftToolIcon;
    }

    public static ImageView getRightOverlay(MainActivity activity) {
        return activity.rightToolIcon;
    }

    /**
     * The live and frozen icons under the names DeviceListener gives them, the other way round:
     * going live it hides getOverlayLeft and shows getOverlayRight, as ConnectionListener hides
     * the right one and shows the left one.
     */
    public static ImageView getOverlayLeft(MainActivity activity) {
        return activity.rightToolIcon;
    }

    public static ImageView getOverlayRight(MainActivity activity) {
        return activity.leftToolIcon;
    }

    /**
     * Returns controlPanel, the container into which connected viewers attach their controls.
     */
    public static LinearLayout getControlFrame(MainActivity activity) {
        return activity.controlPanel;
    }

    /**
     * Returns bottomPanel2, the container that displaySeries attaches each viewer to and that
     * onConnection attaches the root view to.
     */
    public static LinearLayout getSurfaceContainer(MainActivity activity) {
        return activity.bottomPanel2;
    }

    public static USInformationView getInformationView(MainActivity activity) {
        return activity.infoView;
    }

    /**
     * Both return playIndex, the index of the frame shown, not a count; callers add 1 to get a
     * 1-based frame number.
     */
    public static int getFrameCount(MainActivity activity) {
        return activity.playIndex;
    }

    public static int getCurrentIndex(MainActivity activity) {
        return activity.playIndex;
    }

    public static void setCurrentIndex(MainActivity activity, int index) {
        activity.playIndex = index;
    }

    public static ReportBundle getCurrentItem(MainActivity activity) {
        return activity.currentEntry;
    }

    /**
     * The newest frame is the current entry, and the frame the measure tools read.
     */
    public static void setCurrentItem(MainActivity activity, ReportBundle item) {
        activity.currentEntry = activity.currentFrame = item;
    }

    /**
     * The count of PW frames since colour data came (both stacks blank the first 15).
     */
    public static int getDisplayMode(MainActivity activity) {
        return activity.frameCounter;
    }

    public static void setDisplayMode(MainActivity activity, int count) {
        activity.frameCounter = count;
    }

    /**
     * getColorCount and setColorCount share frameCounter with getDisplayMode, so both listeners
     * count their blanked PW frames in the same field.
     */
    public static int getColorCount(MainActivity activity) {
        return activity.frameCounter;
    }

    public static void setColorCount(MainActivity activity, int count) {
        activity.frameCounter = count;
    }

    /**
     * The same delayThread field as getDelayThread; onScanStateChanged uses this name.
     */
    public static DelayThread getDelayedPingThread(MainActivity activity) {
        return activity.delayThread;
    }

    public static void setDelayedPingThread(MainActivity activity, DelayThread thread) {
        activity.delayThread = thread;
    }

    public static List getItems(MainActivity activity) {
        return activity.playlistItems;
    }

    /**
     * cineFrames is the history list itself, so playback walks the live history.
     */
    public static List getCineFrames(MainActivity activity) {
        return activity.cineFrames;
    }

    /**
     * getChangedKeys and getCheckedPaths return the same set. Callers synchronize on it because
     * the PrinterManager listener adds keys while the refresh timer hands the set to AppConfig.
     */
    public static Set getChangedKeys(MainActivity activity) {
        return activity.checkedPaths;
    }

    public static Set getCheckedPaths(MainActivity activity) {
        return activity.checkedPaths;
    }

    /**
     * Returns worklistEntries; the worklist callback adds received entries through this name.
     */
    public static List<DicomEntry> getSelectedItems(MainActivity activity) {
        return activity.worklistEntries;
    }

    /**
     * Stores the connected module in printSession.
     */
    public static void applySensor(MainActivity activity, DefaultSensor sensor) {
        activity.printSession = sensor;
    }

    /**
     * The freeze icon. onConnection disables it for modules whose live property is a flag setting.
     */
    public static ImageView getLiveIcon(MainActivity activity) {
        return activity.freezeIcon;
    }

    public static BaseImageView2 getRepeatView(MainActivity activity) {
        return activity.currentView;
    }

    /**
     * Returns capturePreview, which captureScreen fills with the first screenshot and saveStudy
     * hides.
     */
    public static ImageView getExportIcon(MainActivity activity) {
        return activity.capturePreview;
    }

    /**
     * Returns overlayView, bound from the needle view; the needle switch shows or hides it.
     */
    public static View getNeedleView(MainActivity activity) {
        return activity.overlayView;
    }

    /**
     * Returns the modality filter input itself, so hiding this "row" hides only the field, while
     * getModalityLabel hides its label.
     */
    public static View getModalityRow(MainActivity activity) {
        return activity.filterModalityInput;
    }

    public static View getDicomSettingsView(MainActivity activity) {
        return activity.dicomSettingsView;
    }

    public static EditText getLocalPortInput(MainActivity activity) {
        return activity.localPortInput;
    }

    public static EditText getLocalHostInput(MainActivity activity) {
        return activity.localHostInput;
    }

    public static EditText getLocalStationInput(MainActivity activity) {
        return activity.localStationInput;
    }

    public static EditText getStoreAeTitleInput(MainActivity activity) {
        return activity.storeAeTitleInput;
    }

    public static EditText getStoreHostInput(MainActivity activity) {
        return activity.storeHostInput;
    }

    public static EditText getStorePortInput(MainActivity activity) {
        return activity.storePortInput;
    }

    public static EditText getWorklistAeTitleInput(MainActivity activity) {
        return activity.worklistAeTitleInput;
    }

    public static EditText getWorklistHostInput(MainActivity activity) {
        return activity.worklistHostInput;
    }

    public static EditText getWorklistPortInput(MainActivity activity) {
        return activity.worklistPortInput;
    }

    public static View getWorklistView(MainActivity activity) {
        return activity.worklistView;
    }

    public static EditText getFilterIdInput(MainActivity activity) {
        return activity.filterIdInput;
    }

    public static EditText getFilterNameInput(MainActivity activity) {
        return activity.filterNameInput;
    }

    public static EditText getFilterDateInput(MainActivity activity) {
        return activity.filterDateInput;
    }

    public static EditText getFilterModalityInput(MainActivity activity) {
        return activity.filterModalityInput;
    }

    public static EditText getFilterAccessionInput(MainActivity activity) {
        return activity.filterAccessionInput;
    }

    public static List<DicomEntry> getWorklistEntries(MainActivity activity) {
        return activity.worklistEntries;
    }

    public static GenericAdapter<DicomEntry> getWorklistAdapter(MainActivity activity) {
        return activity.worklistAdapter;
    }

    public static List<PathItem> getLocalFiles(MainActivity activity) {
        return activity.localFiles;
    }

    public static GenericAdapter<PathItem> getLocalFileAdapter(MainActivity activity) {
        return activity.localFileAdapter;
    }

    public static TextView getDateLabel(MainActivity activity) {
        return activity.dateLabel;
    }

    public static TextView getModalityLabel(MainActivity activity) {
        return activity.modalityLabel;
    }

    public static View getProgressView(MainActivity activity) {
        return activity.progressView;
    }

    public static void setProgressView(MainActivity activity, View view) {
        activity.progressView = view;
    }

    /**
     * While true, a click on the send button is ignored. Each ping thread sets it before pinging
     * and clears it afterwards.
     */
    public static void setPingInProgress(MainActivity activity, boolean flag) {
        activity.pingInProgress = flag;
    }

    public static void setSendInProgress(MainActivity activity, boolean flag) {
        activity.sendInProgress = flag;
    }

    public static int getSendTotal(MainActivity activity) {
        return activity.sendTotal;
    }

    public static void setSendTotal(MainActivity activity, int count) {
        activity.sendTotal = count;
    }

    public static int getSendSuccess(MainActivity activity) {
        return activity.sendSuccess;
    }

    public static void setSendSuccess(MainActivity activity, int count) {
        activity.sendSuccess = count;
    }

    /**
     * True while the worklist dialog shows worklist results, false on the local file tab. It
     * decides what a row tap does and under which filter set the dialog's fields are saved on
     * dismiss.
     */
    public static boolean isWorklistMode(MainActivity activity) {
        return activity.worklistMode;
    }

    public static void setWorklistMode(MainActivity activity, boolean flag) {
        activity.worklistMode = flag;
    }

    /**
     * selectedIndex and lastClickTime together detect a second tap on the same worklist row within
     * 500 ms.
     */
    public static int getSelectedIndex(MainActivity activity) {
        return activity.selectedIndex;
    }

    public static long getLastClickTime(MainActivity activity) {
        return activity.lastClickTime;
    }

    /**
     * The channel picked in the settings wheel; the Apply button writes it to AppConfig.
     */
    public static void setSelectedChannel(MainActivity activity, int channel) {
        activity.selectedChannel = channel;
    }

    public static void loadLocalStudies(MainActivity activity, String date, String name, String patientId, String accession) {
        activity.searchLocalStudies(date, name, patientId, accession);
    }

    /*
     * Members the pieces call that have no body anywhere; written from their callers.
     */

    /**
     * The start-up that onCreate begins 50 ms after the screen is bound: the probe discovery.
     */
    public static void invokeUpdateView(MainActivity activity) {
        activity.initDeviceConnection();
    }

    /**
     * Called by both stacks after a connection change, once setPaused holds the new state: the
     * flags of the controls that need a probe follow it.
     */
    public static void refreshAll(MainActivity activity) {
        // Example: on connect the listeners call setPaused(true) and then this, so connected,
        // deviceConnected and channelListEnabled all become true; on disconnect all three become
        // false.
        activity.connected = activity.deviceConnected = activity.channelListEnabled = activity.isPaused;
    }

    /**
     * Local .dcm files of the search fields, in the order a send result reloads them with: the
     * patient ID and name filter the first two parts of a file name (code_name_... as saveDicom
     * names it), the accession and the date the other two.
     */
    public final void searchLocalStudies(String date, String name, String patientId, String accession) {
        loadDcmFiles(patientId, name, accession, date);
    }

    /**
     * Before a mode's icon is turned on, every mode icon shows its normal state.
     */
    public final void updateModeIcons() {
        setToolIcons();
    }

    /**
     * The play button shows whether cine playback runs.
     */
    public final void updatePlayButton() {
        playIcon.setSelected(playing);
    }

    /**
     * The measure menu (its items come back through onClick) for the current viewer, which the
     * chosen tool is added to.
     */
    public final void showMeasureMenu() {
        // The viewer is captured when the menu opens. A tool picked from the menu therefore goes
        // to the viewer that was shown at that moment, even if a later frame switches viewers.
        measureView = BaseImageView2.getCurrent();
        View menu = View.inflate(this, R.layout.popup_measure_menu, null);
        measurePopup = new PopupWindow(menu, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // captureRoot is static and rebound by bindViews, so the menu anchors to the current
        // layout.
        measurePopup.showAtLocation(captureRoot, Gravity.CENTER, 0, 0);
    }

    /*
     * Types of fields the app keeps but calls nothing on.
     */
    public class DeviceCallback {
    }

    public class DialogCallback {
    }

    public class StatusReceiver {
    }

    public class ConnectTask {
    }

    public class FrameWorker {
    }

    /**
     * Second names for the message codes above, with the same numbers; the handler behaves the
     * same whichever name is used to send.
     */
    public static final int MsgKey_ShowMessage = 10017;
    public static final int MsgKey_HideMessage = 10018;
    public static final int MsgKey_ShowProgress = 10019;
    public static final int MsgKey_HideProgress = 10020;
    public static final int MsgKey_Finish = 10021;
    /**
     * The screen area that saveDicom, captureScreen and the release-mode thumbnails take
     * screenshots of, and that the measure menu and detail popups anchor to. It is static, and
     * root holds the same view.
     */
    public static RelativeLayout captureRoot;
    public static final int MsgKey_DeviceStatus = 10002;
    public static final int MsgKey_DeviceStatusDetail = 100021;
    public static final int MsgKey_RefreshList = 10006;
    public static final int MsgKey_RefreshDone = 10007;
    public static final int MsgKey_ConnectionResult = 10013;
    public static final int MsgKey_EncryptedResult = 10014;
    public static final int MsgKey_UpdateUIStatus = 10015;
    public static final int MsgKey_InfoResult = 10016;

    /**
     * The refresh task first runs 2 s after startRefreshTimer and then once every second.
     */
    private static final long REFRESH_DELAY = 2000L;
    private static final long REFRESH_PERIOD = 1000L;
    /**
     * Viewer menu heights and width in dp. showViewPopup casts the dp-to-px factor to int before
     * multiplying, so with a factor of 3 the general menu is 420 × 960 px, and a factor of 2.75
     * counts as 2.
     */
    private static final int MR_POPUP_HEIGHT = 200;
    private static final int OB_POPUP_HEIGHT = 480;
    private static final int LN_POPUP_HEIGHT = 320;
    private static final int EX_POPUP_HEIGHT_SMALL = 280;
    private static final int POPUP_WIDTH = 140;

    public boolean isFrozen;
    public View extraPopupView;
    public boolean isConnected;
    public PopupWindow extraPopup;
    public ImageView logoImage;
    public int selectedIndex;
    public View optionPopupView;
    public PopupWindow optionPopup;
    public ImageView buttonCapture;
    public LinearLayout toolbarLayout;
    public LinearLayout sideLayout;
    public PopupWindow confirmPopup;
    public PopupWindow messagePopup;
    public LinearLayout bottomLayout;
    public ActivityHelper activityHelper;
    public TextView statusText;
    /**
     * Anchor view for most of the popups shown here and for the viewer menu.
     */
    public LinearLayout rootLayout;
    public SessionController sessionController;
    public EditText searchEdit;
    public EditText noteEdit;
    public ImageView batteryImage;
    public ImageView wifiImage;
    public ImageView freezeImage;
    public ImageView gainImage;
    public ImageView depthImage;
    public int pageIndex;
    public ImageView modeImage;
    public long lastClickTime;
    public TextView messageText;
    public ImageView measureImage;
    public boolean isLoaded;
    public ImageView annotateImage;
    public TextView timeText;
    public ImageView saveImage;
    /**
     * Created anew each time the worklist dialog opens; the worklist callback's refresh message
     * redraws it.
     */
    public GenericAdapter<DicomEntry> worklistAdapter;
    public ImageView shareImage;
    public TextView countText;
    public LinearLayout menuLayout;
    public TextView pageText;
    public LinearLayout worklistLayout;
    public USInformationView informationView;
    public EditText nameEdit;
    public EditText idEdit;
    public EditText ageEdit;
    public EditText heightEdit;
    /**
     * Bound by bindViews to cursorText. applyScanMode shows it for obstetric exams and hides it
     * for the others, and showPatient writes the gestational age into it.
     */
    public TextView startOffset;
    public EditText weightEdit;
    public DeviceCallback deviceCallback;
    public View detailPopupView;
    public RelativeLayout controlLayout;
    public DialogCallback dialogCallback;
    public PopupWindow detailPopup;
    public BackgroundTask backgroundTask;
    public boolean isScanning;
    /**
     * The same list as playlistItems; computeFrameRate reads frame times from it.
     */
    public List<ReportBundle> reportBundles = playlistItems;
    public List<String> obstetricItems;
    public List<Bitmap> bitmaps;
    /**
     * The same list as historyItems.
     */
    public List<DicomEntry> worklistEntries = historyItems;
    public int popupX;
    public int popupY;
    public boolean isFullScreen;
    /**
     * Probe connection state as last reported by either listener; refreshAll copies it into
     * connected, deviceConnected and channelListEnabled.
     */
    public boolean isPaused;
    /**
     * Value 2 selects a layout variant. In it the viewer menu opens to the right of the capture
     * button, four extra icons get localized images, and the first arrow icon is enabled while
     * live.
     */
    public int languageMode;

    /**
     * Writes sendInProgress, the same flag that setSendInProgress sets and isSaving reads.
     */
    public static void setSaving(MainActivity activity, boolean saving) {
        activity.sendInProgress = saving;
    }

    public static EditText getIdEdit(MainActivity activity) {
        return activity.idEdit;
    }

    public static void setPaused(MainActivity activity, boolean paused) {
        activity.isPaused = paused;
    }

    public static EditText getNameEdit(MainActivity activity) {
        return activity.nameEdit;
    }

    public static void setConnected(MainActivity activity, boolean connected) {
        activity.isConnected = connected;
    }

    public static EditText getWeightEdit(MainActivity activity) {
        return activity.weightEdit;
    }

    public static void setPageIndex(MainActivity activity, int pageIndex) {
        activity.pageIndex = pageIndex;
    }

    public static EditText getAgeEdit(MainActivity activity) {
        return activity.ageEdit;
    }

    public static void setDetailPopup(MainActivity activity, PopupWindow popup) {
        activity.detailPopup = popup;
    }

    public static SessionController getSessionController(MainActivity activity) {
        return activity.sessionController;
    }

    public static void setDetailPopupView(MainActivity activity, View view) {
        activity.detailPopupView = view;
    }

    public static PopupWindow getProgressPopup(MainActivity activity) {
        return activity.progressPopup;
    }

    public static void setMenuPopup(MainActivity activity, PopupWindow popup) {
        activity.menuPopup = popup;
    }

    public static PopupWindow getMessagePopup(MainActivity activity) {
        return activity.messagePopup;
    }

    public static void setLastClickTime(MainActivity activity, long time) {
        activity.lastClickTime = time;
    }

    public static DeviceCallback getDeviceCallback(MainActivity activity) {
        return activity.deviceCallback;
    }

    public static void setInfoPopup(MainActivity activity, PopupWindow window) {
        activity.infoPopup = window;
    }

    public static LinearLayout getRootLayout(MainActivity activity) {
        return activity.rootLayout;
    }

    public static void setBackgroundTask(MainActivity activity, BackgroundTask task) {
        activity.backgroundTask = task;
    }

    public static LinearLayout getMenuLayout(MainActivity activity) {
        return activity.menuLayout;
    }

    public static void setPopupX(MainActivity activity, int x) {
        activity.popupX = x;
    }

    public static boolean isScanning(MainActivity activity) {
        return activity.isScanning;
    }

    public static void setExtraPopup(MainActivity activity, PopupWindow window) {
        activity.extraPopup = window;
    }

    public static boolean isSaving(MainActivity activity) {
        return activity.sendInProgress;
    }

    public static void setExtraPopupView(MainActivity activity, View view) {
        activity.extraPopupView = view;
    }

    public static boolean isConnected(MainActivity activity) {
        return activity.isConnected;
    }

    public static void setPopupY(MainActivity activity, int y) {
        activity.popupY = y;
    }

    public static TextView getMessageText(MainActivity activity) {
        return activity.messageText;
    }

    public static void setSelectedIndex(MainActivity activity, int index) {
        activity.selectedIndex = index;
    }

    public static int getPageIndex(MainActivity activity) {
        return activity.pageIndex;
    }

    /**
     * Opens the worklist detail dialog for an entry; the double tap in the worklist list uses it.
     */
    public static void openEntryDialog(MainActivity activity, DicomEntry entry) {
        activity.showEntryDialog(entry);
    }

    public static RelativeLayout getControlLayout(MainActivity activity) {
        return activity.controlLayout;
    }

    /**
     * Starts the settings refresh timer. The Wi-Fi callback calls it when the PrinterManager stack
     * starts.
     */
    public static void beginRefresh(MainActivity activity) {
        activity.startRefreshTimer();
    }

    public static RelativeLayout getImageLayout(MainActivity activity) {
        return activity.imageLayout;
    }

    /**
     * Called with a preset name by the preset list and by both listeners.
     */
    public static void invokeApplyScanMode(MainActivity activity, String bodyPart) {
        activity.applyScanMode(bodyPart);
    }

    public static PopupWindow getDetailPopup(MainActivity activity) {
        return activity.detailPopup;
    }

    /**
     * Another way into updateButtonStates, without the play button refresh that resetState adds.
     */
    public static void requestLayoutUpdate(MainActivity activity) {
        activity.updateButtonStates();
    }

    public static View getDetailPopupView(MainActivity activity) {
        return activity.detailPopupView;
    }

    /**
     * The arguments are the frame; a mode (0 for a step, 1 for a live frame, 2 for playback and
     * export); the 1-based frame number; and whether PW audio plays.
     */
    public static void showEntry(MainActivity activity, ReportBundle bundle, int first, int second, boolean flag) {
        activity.displaySeries(bundle, first, second, flag);
    }

    /**
     * Full-screen detail popup for one worklist entry. Its rows list the entry's patient fields
     * and its first scheduled step, and confirm copies those fields into currentPatient.
     */
    public final void showEntryDialog(DicomEntry entry) {
        View dialog = View.inflate(this, R.layout.popup_worklist_detail, null);
        // Sized to root, the static capture area, so the popup covers the image area.
        PopupWindow popup = new PopupWindow(dialog, this.root.getWidth(), this.root.getHeight(), true);
        popup.showAtLocation(this.rootLayout, Gravity.CENTER, 0, 0);

        // Cancel closes only the detail popup; the worklist dialog stays open for another choice.
        dialog.findViewById(R.id.worklist_detail_cancel).setOnClickListener(view -> popup.dismiss());
        dialog.findViewById(R.id.worklist_detail_confirm).setOnClickListener(view -> {
            try {
                Attributes attrs = entry.attributes;
                String patientName = attrs.getString(Tag.PatientName);
                String sex = attrs.getString(Tag.PatientSex);
                String id = attrs.getString(Tag.PatientID);
                String birthDate = attrs.getString(Tag.PatientBirthDate);
                // Only the first scheduled procedure step is used; without one the modality is
                // left empty. Any exception in this block skips the remaining patient updates,
                // but the popups below are still dismissed.
                Sequence procSteps = attrs.getSequence(Tag.ScheduledProcedureStepSequence);
                Attributes procSeq = procSteps != null && !procSteps.isEmpty() ? procSteps.get(0) : null;
                String accession = attrs.getString(Tag.AccessionNumber);
                String referringPhysician = attrs.getString(Tag.ReferringPhysicianName);
                String modality = procSeq != null ? procSeq.getString(Tag.Modality) : null;
                // Birth dates are parsed as eight digits, year, month and day run together. On a
                // ParseException, date stays at the current time, so the age shown later is 0.
                SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd");
                Date date = new Date();
                try {
                    date = fmt.parse(birthDate);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                currentPatient.setName(patientName);
                currentPatient.setCode(id);
                // Gender is 1 for any sex value starting with "M", and 0 otherwise, including a
                // missing value.
                if (sex != null && sex.startsWith("M"))
                    currentPatient.setGender(1);
                else
                    currentPatient.setGender(0);
                // updatedAt carries the birth date. showPatient, saveDicom and saveStudy all
                // compute age as the difference between its year and the current year.
                currentPatient.setUpdatedAt(date);
                currentPatient.setReferringPhysician(referringPhysician);
                currentPatient.setAccessionNumber(accession);
                currentPatient.setModality(modality);
                // Redraws the name, ID, gender and age lines and records the patient with
                // PatientUtil.
                invokeShowPatient(this, currentPatient);
            } catch (Exception e) {

            }
            popup.dismiss();
            // Also closes the worklist dialog, so a confirmed entry ends the selection.
            if (getOverlayPopup(this) != null) {
                getOverlayPopup(this).dismiss();
                setOverlayPopup(this, null);
            }
        });

        // Rows are built in display order. An exception from any lookup stops the row building
        // where it happened and keeps the rows already added; a missing scheduled step sequence
        // does this at the Modality row.
        LinearLayout container = dialog.findViewById(R.id.worklist_detail_container);
        try {
            Attributes attrs = entry.attributes;
            container.addView(createInfoRow("AccessNumber", attrs.getString(Tag.AccessionNumber)));
            container.addView(createInfoRow("PatientName", attrs.getString(Tag.PatientName)));
            container.addView(createInfoRow("PatientID", attrs.getString(Tag.PatientID)));
            container.addView(createInfoRow("BirthDate", attrs.getString(Tag.PatientBirthDate)));
            container.addView(createInfoRow("Sex", attrs.getString(Tag.PatientSex)));
            container.addView(createInfoRow("RequestingPhysician", attrs.getString(Tag.RequestingPhysician)));
            container.addView(createInfoRow("MedicalAlerts", attrs.getString(Tag.MedicalAlerts)));
            container.addView(createInfoRow("Allergies", attrs.getString(Tag.Allergies)));
            // An empty row acts as a spacer, followed by a heading row for the scheduled step
            // fields.
            container.addView(createInfoRow("", ""));
            container.addView(createInfoRow("Scheduled Procedure", ""));
            Attributes procSeq = attrs.getSequence(Tag.ScheduledProcedureStepSequence).get(0);
            container.addView(createInfoRow("Modality", procSeq.getString(Tag.Modality)));
            container.addView(createInfoRow("PerformingPhysicianName", procSeq.getString(Tag.ScheduledPerformingPhysicianName)));
            container.addView(createInfoRow("StepStartDate", procSeq.getString(Tag.ScheduledProcedureStepStartDate)));
            container.addView(createInfoRow("StepStartTime", procSeq.getString(Tag.ScheduledProcedureStepStartTime)));
            container.addView(createInfoRow("StepDescription", procSeq.getString(Tag.ScheduledProcedureStepDescription)));
            container.addView(createInfoRow("StepID", procSeq.getString(Tag.ScheduledProcedureStepID)));
            container.addView(createInfoRow("StationName", procSeq.getString(Tag.ScheduledStationName)));
        } catch (Exception e) {
        }
    }

    /**
     * Opens the menu that fits the shown viewer. A composite view is unwrapped to its inner viewer
     * first. PW viewers get the PW menu, B-mode image views the image menu, obstetric exams (when
     * the obstetric item list exists) the obstetric menu, and anything else the general menu.
     * Every item routes to onClick.
     */
    public final void showViewPopup(BaseImageView2 view) {
        // dp sizes are converted with the dp-to-px factor truncated to an int.
        int width = (int) MyApplication.getDipToPx() * POPUP_WIDTH;
        int dip = (int) MyApplication.getDipToPx();
        if (view instanceof CompositeView) {
            CompositeView cv = (CompositeView) view;
            showViewPopup(cv.getInnerView());
            return;
        }
        // The exam type stored for this model. It selects the obstetric branch and decides whether
        // the PW menu offers its calculation item.
        String t = SettingsStore.getInstance(null).getExamType(AppConfig.getModelName());

        // PW viewers get marker, add, auto, capture, send and reset items in a 280 dp menu; the
        // calculation item is shown and wired only under the condition below.
        if ((view instanceof PwDscorViewer) || (view instanceof PwViewer)) {
            dialogView = getLayoutInflater().inflate(R.layout.popup_pw_menu, null, true);
            menuPopup = new PopupWindow(dialogView, width, dip * EX_POPUP_HEIGHT_SMALL, true);
            TextView textMarker = dialogView.findViewById(R.id.pw_menu_marker);
            textMarker.setOnClickListener(this);
            TextView mAdd = dialogView.findViewById(R.id.pw_menu_add);
            mAdd.setOnClickListener(this);
            TextView mAuto = dialogView.findViewById(R.id.pw_menu_auto);
            mAuto.setOnClickListener(this);
            TextView mCalculate = dialogView.findViewById(R.id.pw_menu_calculate);
            // Only shown in cardiac mode on supporting models
            if ((AppConfig.isExtendedModel() || AppConfig.getModelName().startsWith("PA-")) && "cardiac".equals(t)) {
                mCalculate.setVisibility(View.VISIBLE);
                mCalculate.setOnClickListener(this);
            }
            View mCapture = dialogView.findViewById(R.id.pw_menu_capture);
            mCapture.setOnClickListener(this);
            TextView textSend = dialogView.findViewById(R.id.pw_menu_send);
            textSend.setOnClickListener(this);
            View mClose = dialogView.findViewById(R.id.menu_reset);
            mClose.setOnClickListener(this);
        } else if (view instanceof BaseImageView) {
            // B-mode image views get all, share, capture, date and close items in a 200 dp menu.
            dialogView = getLayoutInflater().inflate(R.layout.popup_image_menu, null, true);
            menuPopup = new PopupWindow(dialogView, width, dip * MR_POPUP_HEIGHT, true);
            TextView btnAll = dialogView.findViewById(R.id.image_menu_all);
            btnAll.setOnClickListener(this);
            TextView btnSharing = dialogView.findViewById(R.id.image_menu_share);
            btnSharing.setOnClickListener(this);
            TextView btnCapture = dialogView.findViewById(R.id.image_menu_capture);
            btnCapture.setOnClickListener(this);
            View btnDate = dialogView.findViewById(R.id.image_menu_date);
            btnDate.setOnClickListener(this);
            View btnClose = dialogView.findViewById(R.id.image_menu_close);
            btnClose.setOnClickListener(this);
        } else if (obstetricItems != null && t != null && t.equals("obstetric")) {
            // Obstetric exams get the 480 dp menu with the most items.
            dialogView = getLayoutInflater().inflate(R.layout.popup_obstetric_menu, null, true);
            menuPopup = new PopupWindow(dialogView, width, dip * OB_POPUP_HEIGHT, true);
            TextView btnMarker = dialogView.findViewById(R.id.menu_marker);
            btnMarker.setOnClickListener(this);
            TextView btnSetup = dialogView.findViewById(R.id.menu_add);
            btnSetup.setOnClickListener(this);
            TextView btnCalculate = dialogView.findViewById(R.id.menu_auto);
            btnCalculate.setOnClickListener(this);
            TextView btnSend = dialogView.findViewById(R.id.menu_send);
            btnSend.setOnClickListener(this);
            TextView btnCapture = dialogView.findViewById(R.id.menu_capture);
            btnCapture.setOnClickListener(this);
            TextView btnPassback = dialogView.findViewById(R.id.menu_passback);
            btnPassback.setOnClickListener(this);
            TextView btnPrint = dialogView.findViewById(R.id.menu_print);
            btnPrint.setOnClickListener(this);
            TextView btnStop = dialogView.findViewById(R.id.menu_stop);
            btnStop.setOnClickListener(this);
            TextView btnReshow = dialogView.findViewById(R.id.menu_reshow);
            btnReshow.setOnClickListener(this);
            TextView btnReview = dialogView.findViewById(R.id.menu_review);
            btnReview.setOnClickListener(this);
            TextView btnSet = dialogView.findViewById(R.id.menu_settings);
            btnSet.setOnClickListener(this);
            TextView btnReset = dialogView.findViewById(R.id.menu_reset);
            btnReset.setOnClickListener(this);
            TextView btnZeroin = dialogView.findViewById(R.id.menu_zero_in);
            btnZeroin.setOnClickListener(this);
            TextView btnReturn = dialogView.findViewById(R.id.menu_return);
            btnReturn.setOnClickListener(this);
        } else {
            // Everything else gets the 320 dp general menu.
            dialogView = getLayoutInflater().inflate(R.layout.popup_general_menu, null, true);
            menuPopup = new PopupWindow(dialogView, width, dip * LN_POPUP_HEIGHT, true);
            TextView btnMarker = dialogView.findViewById(R.id.menu_marker);
            btnMarker.setOnClickListener(this);
            View textPower = dialogView.findViewById(R.id.menu_power);
            textPower.setOnClickListener(this);
            TextView btnAdd = dialogView.findViewById(R.id.menu_add);
            btnAdd.setOnClickListener(this);
            TextView btnAuto = dialogView.findViewById(R.id.menu_auto);
            btnAuto.setOnClickListener(this);
            TextView btnCalculate = dialogView.findViewById(R.id.menu_calculate);
            btnCalculate.setOnClickListener(this);
            TextView btnSend = dialogView.findViewById(R.id.menu_send);
            btnSend.setOnClickListener(this);
            TextView btnSet = dialogView.findViewById(R.id.menu_settings);
            btnSet.setOnClickListener(this);
            TextView btnReset = dialogView.findViewById(R.id.menu_reset);
            btnReset.setOnClickListener(this);
        }
        // Places the menu relative to the capture button. Normally the menu is centred
        // horizontally over the button and sits directly above it: a 100 px button at x 500, y
        // 1200 with a 280 × 560 px menu puts the menu at x 410, y 640. In language mode 2 the menu
        // opens to the button's right, vertically centred on it. getWidth and getHeight return the
        // sizes given to the PopupWindow constructor.
        int[] pos = new int[2];
        buttonCapture.getLocationInWindow(pos);
        if (languageMode == 2) {
            menuPopup.showAtLocation(rootLayout, Gravity.NO_GRAVITY, pos[0] + buttonCapture.getWidth(), pos[1] + (buttonCapture.getHeight() - menuPopup.getHeight()) / 2);
        } else {
            menuPopup.showAtLocation(rootLayout, Gravity.NO_GRAVITY,
                    (int) (pos[0] + (buttonCapture.getWidth() - menuPopup.getWidth()) / 2f), pos[1] - menuPopup.getHeight());
        }
        // A touch that reaches the menu's content view closes the menu and sets menuPopup to null;
        // returning false leaves the event unconsumed.
        dialogView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (getMenuPopup(MainActivity.this) != null && getMenuPopup(MainActivity.this).isShowing()) {
                    getMenuPopup(MainActivity.this).dismiss();
                    setMenuPopup(MainActivity.this, null);
                }
                return false;
            }
        });
    }

    /**
     * Builds one label/value row. A null key or value leaves that text view as the layout defines
     * it.
     */
    public final View createInfoRow(String key, String value) {
        View v = View.inflate(this, R.layout.item_worklist_detail, null);
        TextView dtvTitle = v.findViewById(R.id.worklist_detail_title);
        if (key != null)
            dtvTitle.setText(key);
        TextView dtvContents = v.findViewById(R.id.worklist_detail_value);
        if (value != null)
            dtvContents.setText(value);
        return v;
    }

    /**
     * Replaces any running refresh timer; releaseViews cancels the old one first. The task runs
     * every second after a 2 s delay and passes the changed-key set to AppConfig.processPaths
     * unless AppConfig reports busy. It runs on the timer's own thread and holds the set's lock
     * while processing, the same lock DeviceListener.onDevices takes to add keys.
     */
    public final void startRefreshTimer() {
        releaseViews();
        TimerTask refreshTask = new TimerTask() {
            @Override
            public void run() {
                if (AppConfig.isBusy()) return;
                if (getCheckedPaths(MainActivity.this).size() > 0) {
                    synchronized (getCheckedPaths(MainActivity.this)) {
                        AppConfig.processPaths(getCheckedPaths(MainActivity.this));
                    }
                }
            }
        };
        refreshTimer = new Timer();
        refreshTimer.schedule(refreshTask, REFRESH_DELAY, REFRESH_PERIOD);
    }

    /**
     * Stops the refresh timer if one runs. It is called before a new timer starts and from
     * onDestroy.
     */
    public final void releaseViews() {
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
    }

    /**
     * Switches the exam type (preset) to bodyPart. It resets AppConfig's scan state, stores the
     * type for the current model, sets the patient's obstetric flags and header lines, and then
     * sends the preset either to the remote side or to the connected probe session, with per-model
     * adjustments.
     */
    public final void applyScanMode(String bodyPart) {
        AppConfig.resetScanState();
        String model = AppConfig.getModelName();
        SettingsStore cm = SettingsStore.getInstance(null);
        cm.setExamType(model, bodyPart);
        JSONObject preset = cm.getPreset(model, bodyPart);
        // Obstetric keeps createdAt, so the gestational age line keeps counting from it.
        // Gynecology and all other types restart createdAt at the current time, reset and hide the
        // line, and gynecology also sets gender 0.
        if (bodyPart.equals("obstetric")) {
            currentPatient.enabled = true;
            currentPatient.selected = false;
            startOffset.setVisibility(View.VISIBLE);
        } else if (bodyPart.equals("gynecology")) {
            currentPatient.selected = true;
            currentPatient.enabled = false;
            currentPatient.createdAt = new Date();
            startOffset.setText(getString(R.string.obstetric_info_default));
            currentPatient.setGender(0);
            startOffset.setVisibility(View.GONE);
        } else {
            currentPatient.enabled = false;
            currentPatient.selected = false;
            currentPatient.createdAt = new Date();
            startOffset.setText(getString(R.string.obstetric_info_default));
            startOffset.setVisibility(View.GONE);
        }
        showPatient(currentPatient);
        // Under remote control only the preset is forwarded; no probe session is configured and
        // the rest of the method is skipped.
        if (AppConfig.isRemoteControlled()) {
            AppConfig.applyPreset(preset);
            return;
        }
        ScanDevice ultrasound = DeviceHub.getInstance(null).getSession();
        // Without a stored preset or a probe session, nothing further happens.
        if (preset != null && ultrasound != null) {
            // The B-line overlay is switched off for every exam type except lung; it is not
            // switched on here.
            if (!bodyPart.equals("lung"))
                USImageView.setEnableBLine(false);
            // For models with this name prefix, three preset keys are forced to "0" before the
            // preset is applied.
            if (model.startsWith("DW-C2")) {
                try {
                    preset.put("acousticalPower", "0");
                    preset.put("bc_darkPassFilter", "0");
                    preset.put("bc_simplify", "0");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // The whole preset is applied first, then the dark-pass gate. A gate value turns the
            // gate on with that value; a preset with neither the gate key nor the filter key turns
            // it off with -1; a filter key without a gate leaves the gate as applyConfig set it.
            ultrasound.applyConfig(preset);
            String r = DeviceHub.getInstance(null).getDevice().modelName;
            if (ultrasound instanceof TransmitController) {
                TransmitController bu = (TransmitController) ultrasound;
                if (!preset.isNull("bc_darkPassFilter_Gate")) {
                    try {
                        bu.setDarkPassFilterGate(true, preset.getInt("bc_darkPassFilter_Gate"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (preset.isNull("bc_darkPassFilter")) {
                    bu.setDarkPassFilterGate(false, -1);
                }
            }
            // Two probe families take their scan mode from the preset's probeType. For
            // ModeSwitchProbe sessions, no probeType gives mode 0, the matching type gives mode 1,
            // and any other type turns automatic mode on for cardiac and off for all other exams.
            // For other sessions, no probeType sends command 0, "Line" sends command 1, and any
            // other value sends nothing.
            if (r.startsWith("KX-1CT") || r.startsWith("UX-1C")) {
                if (ultrasound instanceof ModeSwitchProbe) {
                    ModeSwitchProbe probe = (ModeSwitchProbe) ultrasound;
                    if (preset.isNull("probeType"))
                        probe.setMode(0);
                    else {
                        String pt = null;
                        try {
                            pt = preset.getString("probeType");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (pt != null && pt.equals(" Line"))
                            probe.setMode(1);
                        else {
                            if (bodyPart.equals("cardiac")) {
                                probe.applyAutoMode(true);
                            } else {
                                probe.applyAutoMode(false);
                            }
                        }
                    }
                } else {
                    ProbeInterface probe = (ProbeInterface) ultrasound;
                    if (preset.isNull("probeType"))
                        probe.requestCommand(0);
                    else {
                        String pt = null;
                        try {
                            pt = preset.getString("probeType");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // A probeType that could not be read ends the method here.
                        if (pt == null)
                            return;
                        if (pt.equals("Line"))
                            probe.requestCommand(1);
                    }
                }
            }
        }
    }

    /**
     * Estimates the cine frame rate in frames per second as the median interval between
     * consecutive frame time stamps over the middle half of the history. Example: with 12 frames
     * the loop covers start indexes 3 to 8, giving 6 intervals; after sorting, the middle two are
     * averaged, and a median of 40 ms gives 1000 / 40 = 25. Four frames or fewer return 100.
     */
    public final int computeFrameRate() {
        if (reportBundles.size() <= 4)
            return 100;
        // Median frame interval over the middle half of the recorded frames
        List<Integer> times = new ArrayList<>();
        int startOffset = reportBundles.size() / 4;
        while (startOffset < reportBundles.size() * 3 / 4) {
            // Interval in milliseconds between the time stamps of frame i and frame i + 1.
            times.add((int) (reportBundles.get(startOffset + 1).header.date.getTime() - reportBundles.get(startOffset).header.date.getTime()));
            startOffset += 1;
        }
        int mid = times.size() / 2;
        Collections.sort(times);
        if (times.size() % 2 == 0)
            mid = (times.get(mid) + times.get(mid - 1)) / 2;
        else
            mid = times.get(mid);
        // Integer division: a 33 ms median gives 30, not 30.3.
        return 1000 / mid;
    }

	public static final int ACTION_ID_2 = 10002;
	public ImageView bmModeImage;
	public ImageView colorModeImage;
	public ImageView iconCenter;
	public ImageView fourthIcon;
	public ImageView fifthIcon;
	public ImageView iconFooter;
	public ImageView pageIcon;
	public ImageView anchorIcon;
	public ImageView touchIcon;
	public BaseImageView2 serviceManager;
	public ImageView paletteIcon;
	public PopupWindow dismissPopup;
	public ImageView closeIcon;
	public USImageButton captureButton2;
	public LinearLayout bottomPanel;
	public LinearLayout controlPanel;
	public LinearLayout bottomPanel2;
	public LinearLayout bottomPanel3;
	public TextView durationText;
	public TextView titleLabel;
	public TextView subtitleLabel;
	public AppCompatButton actionButton;
	public TextView footerLabel;
	public EditText patientIdField;
	public EditText patientNameField;
	public EditText patientAgeField;
	public AppCompatButton fifthActionButton;
	public EditText patientDateField;
	public EditText patientDeptField;
	public EditText patientHospitalField;
	public PopupWindow imagePopup;
	public EditText patientNotesField;
	public ImageView arrowIconLeft;
	public EditText patientTechField;
	public LinearLayout anchorLayout;
	public ImageView arrowIconRight;
	public EditText patientDoctorField;
	public ImageView closeIcon2;
	public ImageView emptyIcon;
	public View editView;
	public EditText patientScanField;
	public ImageView anchorImage;
	public PopupWindow editPopup;
	public ImageView fifthIconButton;
	public View overlayView;
	public ImageView shortcutIcon;
	public ImageView scaleIcon;
	public PopupWindow patientPopup;
	public ImageView captureButton3;
	public ImageView eighthIconButton;
	public Button dismissButton;
	public ImageView cineButton;
	public Button neutralButton;
	public ImageView backArrowIcon;
	public ImageView annotateButton;
	public int pendingCount;
	public LinearLayout bottomBar2;
	public ImageView backButton;
	public LinearLayout adminPanel;
	public TextView counterText;
	public boolean flagSet;
	public TextView secondaryLabel;
	public ImageView leftToolIcon;
	/**
	 * Points at the local file adapter once the worklist dialog has opened; loadDcmFiles redraws
	 * through it.
	 */
	public GenericAdapter<PathItem> fileAdapter2;
	public TextView averageText;
	public ImageView rightToolIcon;
	public EditText inputField;
	public LinearLayout optionBar;
	public TextView pathText;
	public LinearLayout infoLayout;
	public LinearLayout bottomPanel4;
	public TextView sizeText;
	public LinearLayout extraLayout;
	public LinearLayout pathLayout;
	public LinearLayout filterLayout;
	public TextView hintText;
	public EditText serverNameField;
	public TextView countText2;
	public TextView modeText;
	public EditText serverAddressField;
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
	public ImageView bModeImage;
	public int currentMode;
	/**
	 * Preset names of the connected probe, shown by fileAdapter and by the preset popup
	 * (presetNames is the same list). The listeners refill it on connect and clear it on
	 * disconnect.
	 */
	public List<String> examTypes = new ArrayList<>();
	/**
	 * Setting keys that the PrinterManager listener reports as changed and that the refresh timer
	 * hands on. Both threads synchronize on this set; selectedPaths is the same set.
	 */
	public final Set<String> checkedPaths = new HashSet<>();
	public int retryCount;
	public int lastOrientation;

	/**
	 * Counts down 15 minutes in one-second sleeps after scanning stops, then posts code 10007,
	 * which clears the keep-screen-on flag. cancel only sets running to false; the loop sees it at
	 * its next check, within about a second, and then posts nothing.
	 */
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
					sleep(1000L);
				} catch (Exception localException) {
					localException.printStackTrace();
				}
				s++;
			}
			//Notify the handler once the timeout has elapsed
			if (stillRunning) {
				Message localMessage = new Message();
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
        // Called with true when scanning stops and with false when it starts. True replaces any
        // running counter, so the 15 minutes restart from the latest stop; false cancels the
        // counter, so the keep-screen-on flag stays set.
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
		// Runs on the background thread that onCreate starts 50 ms after binding, not on the main
		// thread. deviceListener is created first so that it exists by the time the Wi-Fi callback
		// registers it with PrinterManager.
		deviceListener = new DeviceListener();

		// Five tasks of the same type with different codes are queued with the scheduler. The
		// first getInstance call passes the activity and the later ones pass null.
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

		// Allowed and blocked network names for the monitor, taken from AppConfig's two lists.
		WifiSsidMonitor.getInstance(this).setAllowedSsids(Arrays.asList(AppConfig.SSID_LIST));
		WifiSsidMonitor.getInstance(null).setBlockedSsids(Arrays.asList(AppConfig.DEVICE_LIST));
		WifiSsidMonitor.getInstance(null).setListener(new WifiSsidMonitor.SsidListener() {

			@Override
			public void onStateChanged(int state) {
				// State 2 starts the PrinterManager stack: the image codec is attached and
				// enabled, deviceListener is registered, polling starts for the configured
				// devices, DscManager starts, and the settings refresh timer begins. Any other
				// state starts the device hub stack instead.
				if (state == 2) {
					ImageCodec.getInstance().attach(MainActivity.this);
					ImageCodec.getInstance().setEnabled(true);
					PrinterManager.getInstance(MainActivity.this).addListener(getDeviceListener(MainActivity.this));
					PrinterManager.getInstance(null).startPolling(AppConfig.DEVICE_LIST);
					DscManager.start(MainActivity.this);
					beginRefresh(MainActivity.this);
					return;
				}
				// Device hub stack: the logger is set, defaults are applied, the hub's handlers
				// are replaced by connectionListener, and the hub is enabled.
				CameraDevice.setLogger(new SettingsStore.Logger());
				AppConfig.applyDefaults(MainActivity.this);
				// Clearing first keeps connectionListener registered exactly once, however often
				// this state is reported.
				DeviceHub.getInstance(null).clearHandlers();
				DeviceHub.getInstance(null).addHandler(getScanListener(MainActivity.this));
				DeviceHub.getInstance(null).setEnabled(true);
			}

		});
		// Monitoring starts now; both listeners switch polling back on when their probe
		// disconnects.
		WifiSsidMonitor.getInstance(null).setPolling(true);
	}

	/**
	 * Looks up every view of the current layout and stores it in its fields, often under a second
	 * field name as well, then sets listeners and refreshes the icons and control states. It runs
	 * after each setContentView (onCreate and setLandscapeLayout), so every view field used
	 * elsewhere has to be assigned here; the fields of popups are assigned when their popup opens
	 * instead.
	 */
	public final void bindViews(){
		rootLayout = findViewById(AppResources.ViewIds.root_layout);
		anchorLayout = findViewById(AppResources.ViewIds.anchor_layout);
		infoView = findViewById(AppResources.ViewIds.info_view);
		bottomPanel2 = findViewById(AppResources.ViewIds.bottom_panel2);
		// captureRoot and root are two static names for the same view.
		captureRoot = (RelativeLayout) findViewById(AppResources.ViewIds.capture_root);
		root = captureRoot;
		capturePreview = findViewById(AppResources.ViewIds.capture_preview);
		// the captured result, emptied when the measures are cleared or the preset reloaded
		resultImage = capturePreview;
		batteryIcon = findViewById(AppResources.ViewIds.battery_icon);
		progressBar = findViewById(AppResources.ViewIds.progress_bar);
		progressLabel = findViewById(AppResources.ViewIds.progress_label);
		colorIcon = findViewById(AppResources.ViewIds.color_icon);
		leftToolIcon = findViewById(AppResources.ViewIds.left_tool_icon);
		leftToolIcon.setOnClickListener(this);
		rightToolIcon = findViewById(AppResources.ViewIds.right_tool_icon);
		rightToolIcon.setOnClickListener(this);

		// A fresh empty patient on every bind, registered with PatientUtil as the current one.
		currentPatient = new PatientRecord();

		PatientUtil.setCurrent(currentPatient);
		bottomPanel4 = findViewById(AppResources.ViewIds.bottom_panel4);
		// SHOW_INFORMATION defaults to true; the settings switch writes it.
		boolean showInfo = PreferenceStore.getInstance(null).getBoolean("SHOW_INFORMATION", true);
		if(showInfo) {
			bottomPanel4.setVisibility(View.VISIBLE);
		}else{
			bottomPanel4.setVisibility(View.GONE);
		}
		hintText = findViewById(AppResources.ViewIds.hint_text);
		modeText = findViewById(AppResources.ViewIds.mode_text);
		// idText is modeText, under the name showPatient uses to write the patient ID.
		idText = modeText;
		gainText = findViewById(AppResources.ViewIds.gain_text);
		// gainLabel2 is gainText; showPatient writes the age into it.
		gainLabel2 = gainText;
		deviceNameText = findViewById(AppResources.ViewIds.device_name_text);
		cursorText = findViewById(AppResources.ViewIds.cursor_text);
		startOffset = cursorText;
		
		// Has to come after the four header views and cursorText are bound, since showPatient
		// writes into them.
		showPatient(currentPatient);
		// The preset list adapter over examTypes. A tap applies the chosen preset; a long tap
		// renames its label.
		fileAdapter = new StringResourceAdapter(this, examTypes, new StringResourceAdapter.ItemActionListener() {
			@Override
			public void onItemClick(int position, final String key, final String defaultValue) {
				// The old preset is read before it is overwritten, for the cardiac comparison
				// below.
				final String old = SettingsStore.getInstance(null).getString(AppConfig.getPrefKey());
				final String value = (String) getFileNames(MainActivity.this).get(position);
				SettingsStore.getInstance(null).putString(AppConfig.getPrefKey(), value);
				invokeApplyScanMode(MainActivity.this, value);
				String label = getFileAdapter(MainActivity.this).resolveLabel(value);
				getSortPopup(MainActivity.this).setText(label);
				if(!BaseImageView2.initialized) { //new mode, not yet initialized
					//reinitialize view
					getServiceManager(MainActivity.this).refresh(true, false);
				}
				// The history is cleared when switching into or out of cardiac and kept otherwise:
				// lung to cardiac clears it, lung to obstetric keeps it.
				if(old.equals("cardiac")){
					if(!value.equals("cardiac")){ //switching away from cardiac
						getPlaylistItems(MainActivity.this).clear();
					}
				}else{
					if(value.equals("cardiac")){ //switching to cardiac
						getPlaylistItems(MainActivity.this).clear();
					}
				}
				// The controls are refreshed, then the preset popup is closed through
				// getDepthPopup, which returns presetPopup.
				resetState(MainActivity.this);
				getDepthPopup(MainActivity.this).dismiss();
				setSortPopup(MainActivity.this, null);
			} 
			
			
			// Renames the entry's label. The typed text is stored under "edit_" plus the item key
			// and the list is redrawn; cancel closes the editor without storing anything.
			@Override
			public void onItemLongClick(int position, final String itemKey, final String itemValue) {
				//let the user rename the entry
	        	View parentLayout = View.inflate(MainActivity.this, AppResources.LayoutIds.edit_label_popup, null);
	        	final PopupWindow popup = new PopupWindow(parentLayout, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
	    		
	    		popup.showAtLocation(getRootLayout(MainActivity.this), Gravity.CENTER, 0, 0);
	    		final EditText edittext = (EditText)parentLayout.findViewById(AppResources.ViewIds.edit_label_text);
	    		edittext.setText(itemValue);
	    		
	    		parentLayout.findViewById(AppResources.ViewIds.edit_label_ok).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String itemValue = edittext.getText().toString();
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
		// reportShareIcon is closeIcon2 under the name updateButtonStates uses. The same pattern
		// pairs shortcutIcon with imageModeIcon, backArrowIcon with presetIcon, and several others
		// below.
		reportShareIcon = closeIcon2;
		anchorImage = findViewById(AppResources.ViewIds.anchor_image);
		anchorImage.setOnClickListener(this);
		fifthIconButton = findViewById(AppResources.ViewIds.fifth_icon_button);
		fifthIconButton.setOnClickListener(this);
		
		bottomBar2 = findViewById(AppResources.ViewIds.bottom_bar2);
		bottomBar2.setOnClickListener(this);
		shortcutIcon = findViewById(AppResources.ViewIds.shortcut_icon);
		shortcutIcon.setOnClickListener(this);
		imageModeIcon = shortcutIcon;
		captureButton3 = findViewById(AppResources.ViewIds.capture_button3);
		captureButton3.setOnClickListener(this);
		eighthIconButton = findViewById(AppResources.ViewIds.eighth_icon_button);
		eighthIconButton.setOnClickListener(this);
		cineButton = findViewById(AppResources.ViewIds.cine_button);
		cineButton.setOnClickListener(this);
		backArrowIcon = findViewById(AppResources.ViewIds.back_arrow_icon);
		backArrowIcon.setOnClickListener(this);
		presetIcon = backArrowIcon;
		counterText = findViewById(AppResources.ViewIds.counter_text);
		// titleText is counterText. It starts with the default host until a probe name replaces
		// it.
		titleText = counterText;
		secondaryLabel = findViewById(AppResources.ViewIds.secondary_label);
		// hintLabel (secondaryLabel) shows whether EI was applied to a live B frame.
		hintLabel = secondaryLabel;
		averageText = findViewById(AppResources.ViewIds.average_text);
		// presetLabel shows the preset name, and presetAdapter is fileAdapter, which the preset
		// popup lists.
		presetLabel = averageText;
		presetAdapter = fileAdapter;
		counterText.setText(AppConfig.getDefaultHost());
		// Label for the preset stored under AppConfig's preference key.
		String label = fileAdapter.resolveLabel(SettingsStore.getInstance(null).getString(AppConfig.getPrefKey()));
		averageText.setText(label);
		optionBar = findViewById(AppResources.ViewIds.option_bar);
		optionBar.setOnClickListener(this);
		bottomBar = optionBar;
		infoLayout = findViewById(AppResources.ViewIds.info_layout);
		infoLayout.setOnClickListener(this);
		extraLayout = findViewById(AppResources.ViewIds.extra_layout);
		extraLayout.setOnClickListener(this);
		filterLayout = findViewById(AppResources.ViewIds.filter_layout);
		filterLayout.setOnClickListener(this);
		depthLabel = findViewById(AppResources.ViewIds.depth_label);
		unitLabel = findViewById(AppResources.ViewIds.unit_label);
		valueLabel = findViewById(AppResources.ViewIds.value_label);
		// gainLabel (valueLabel) shows the gain for each live B frame.
		gainLabel = valueLabel;
		countText2 = findViewById(AppResources.ViewIds.count_text2);
		chartLayout = findViewById(AppResources.ViewIds.chart_layout);
		menuIcon = findViewById(AppResources.ViewIds.menu_icon);
		menuIcon.setOnClickListener(this);
		bModeImage = findViewById(AppResources.ViewIds.b_mode_image);
		bModeImage.setOnClickListener(this);
		bModeIcon = bModeImage;
		bmModeImage = findViewById(AppResources.ViewIds.bm_mode_image);
		bmModeImage.setOnClickListener(this);
		bmModeIcon = bmModeImage;
		colorModeImage = findViewById(AppResources.ViewIds.color_mode_image);
		colorModeImage.setOnClickListener(this);
		colorModeIcon = colorModeImage;
		pdiModeIcon = findViewById(AppResources.ViewIds.pdiModeButton);
		pwModeIcon = findViewById(AppResources.ViewIds.pwModeButton);
		tgcIcon = findViewById(AppResources.ViewIds.tgcButton);
		dualViewIcon = findViewById(AppResources.ViewIds.dualViewButton);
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
		// settingsIcon is pageIcon, whose click opens SettingActivity.
		settingsIcon = pageIcon;
		closeIcon = findViewById(AppResources.ViewIds.close_icon);
		closeIcon.setOnClickListener(this);
		anchorIcon = findViewById(AppResources.ViewIds.anchor_icon);
		anchorIcon.setOnClickListener(this);
		touchIcon = findViewById(AppResources.ViewIds.touch_icon);
		touchIcon.setOnClickListener(this);
		reportIcon = touchIcon;
		paletteIcon = findViewById(AppResources.ViewIds.palette_icon);
		paletteIcon.setOnClickListener(this);
		reportEditIcon = paletteIcon;
		freezeIcon = findViewById(AppResources.ViewIds.freeze_icon);
		freezeIcon.setOnClickListener(this);
		compareFreezeIcon = findViewById(AppResources.ViewIds.compareFreezeButton);
		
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
		arrowIconA = arrowIconLeft;
		arrowIconRight = (ImageView)findViewById(AppResources.ViewIds.arrow_icon_right);
		arrowIconRight.setOnClickListener(this);
		arrowIconB = arrowIconRight;
		emptyIcon = (ImageView)findViewById(AppResources.ViewIds.empty_icon);
		emptyIcon.setOnClickListener(this);
		depthIcon = (ImageView)findViewById(AppResources.ViewIds.depth_icon);
		depthIcon.setOnClickListener(this);
		
		focusIcon = (ImageView)findViewById(AppResources.ViewIds.focus_icon);
		focusIcon.setClickable(true);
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
                            lastX = event.getX(); // Reset lastX after change
                        }
                        break;
                }
                return false;
            }
        });
		
		scaleIcon = (ImageView)findViewById(AppResources.ViewIds.scale_icon);
		focusMarker = scaleIcon;
		scaleIcon.setClickable(true);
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
		adjustIcon = infoIcon;
		zoomIcon = (ImageView)findViewById(AppResources.ViewIds.zoom_icon);
		zoomIcon.setOnClickListener(this);
		annotateButton = (ImageView)findViewById(AppResources.ViewIds.annotate_button);
		annotateButton.setOnClickListener(this);
		backButton = (ImageView)findViewById(AppResources.ViewIds.back_button);
		backButton.setOnClickListener(this);
		backIcon = (ImageView)findViewById(AppResources.ViewIds.back_icon);
		backIcon.setOnClickListener(this);
		
		statusIcon = (ImageView)findViewById(AppResources.ViewIds.status_icon);
		overlayView = findViewById(AppResources.ViewIds.needle_view);
		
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
		setChineseIcons();
		updateButtonStates();
		setToolIcons();
	}

    public boolean colorSyncEnabled;
    public Message2 colorPacket;
    public void setCaptureRunning(boolean conn) {
        if (conn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            return;
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public final void setLandscapeLayout(boolean  isLandscape) {
        if (isLandscape) {
            setContentView(R.layout.activity_main_land);
        } else {
            setContentView(R.layout.activity_main);
        }
        BaseImageView2.reset();
        bindViews();
    }
    public EditText hostInput;
    public  boolean connecting;
    public final void displaySeries(ReportBundle bundle, int mode, int index, boolean playAudio) {
        BaseImageView2 previousView = currentView;
        Message2 packet = bundle.header;
        BData b1 = (BData) packet.data.get("b_data");
        ColorData color = (ColorData) packet.data.get("color_data");
        PowerData energy = (PowerData) packet.data.get("power_data");
        PwData pulseWave = (PwData) packet.data.get("pw_data");

        if (mode == 1) {//bdata
            if(b1 != null){
                if (b1.eiApplied) {//apply ei
                    hintLabel.setText(getResources().getString(R.string.hint_ei_applied));
                } else {
                    hintLabel.setText(getResources().getString(R.string.hint_ei_not_applied));
                }
                countText2.setText(""+b1.count);
                gainLabel.setText(""+AppConfig.getGain());
                depthLabel.setText(""+b1.depth);
            }
        }

        EditableSeries series = null;
        if (AppConfig.isDuplexMode()) {
            series = new EditableSeries(packet);
            if(packet instanceof EditableSeries){
                series = (EditableSeries)packet;
            }else {
                PwData pwData = null;
                if (color != null) {
                    colorPacket = packet;
                } else if (energy != null) {
                    colorPacket = null;
                } else if (pulseWave != null) {
                    pwData = pulseWave;
                }
                // the last colour packet stays attached until a power packet arrives
                if (colorPacket != null) { series.setColorPacket(colorPacket); }
                if (pwData != null) { series.setPwData(pwData); }
            }
        }

        if (AppConfig.isCompositeMode()) {
            currentView = CompositeView.getInstance(this);
        } else if(packet instanceof ScanResult) {
            currentView = BaseImageView.getInstance(this, false, false);
        } else if (AppConfig.isDuplexMode()) {
            if (pulseWave != null) {
                AudioPlayer.getInstance().setEnabled(playAudio);
                AudioPlayer.getInstance().onPacket(packet);
            }
            currentView = ImageViewer.getViewer(this, false, false);
            if (colorSyncEnabled) {
                if (lastColorIndex != b1.colorIndex) {
                    AppConfig.sendAction(AppConfig.AppAction.Color);
                    if (delayThread != null) {
                        delayThread.cancel();
                        delayThread = null;
                    }
                    delayThread = new DelayThread();
                    delayThread.start();
                    lastColorIndex = b1.colorIndex;
                }
            }
        } else if (pulseWave != null) {
            AudioPlayer.getInstance().setEnabled(playAudio);
            AudioPlayer.getInstance().onPacket(packet);
            if (pulseWave.fullMode) {
                currentView = PwViewer.getViewer(this, false, false);
            } else {
                currentView = PwDscorViewer.getInstance(this, false, false);
            }
        } else if (color != null) {
            if (color.fullMode) {
                currentView = ScanViewer.obtain(this, false, false);
            } else {
                currentView = ColorScalePanel.getViewerForSide(this, false, false);
                if (AppConfig.isColorOverlayEnabled()) {
                    colorPacket = packet;
                }
            }
        } else if (energy != null) {
            if (energy.fullMode) {
                currentView = ScanViewer.obtain(this, false, false);
            } else {
                currentView = ColorScalePanel.getViewerForSide(this, false, false);
                if (AppConfig.isColorOverlayEnabled()) {
                    colorPacket = null;
                }
            }
        } else if (b1.eiMode) {//ei
            currentView = EnhanceViewer.getViewer(this, false, false);
        } else {
            currentView = MarkPanelView.getInstance(this, false, false);
        }

        BaseImageView2 curr = currentView;
        if (curr != null) {
            BaseImageView2.attach(bottomPanel2, curr);
            if (AppConfig.isDuplexMode() && series != null) {
                bundle.header = series;
                currentView.setBundle(bundle);
            } else {
                currentView.setBundle(bundle);
            }
            currentView.setHandler(uiHandler);
            currentView.setFrameData(bundle.payload);
            currentView.setFrameIndex(index, entries.size());
        }

        if (previousView != currentView) {

            entries.clear();
            // the new viewer takes the probe's state: live (1) or frozen (0)
            currentView.setScanState(busy ? 1 : 0);
           app.dsc.ScanBuffer.getInstance().clear();
            DeviceManager.getInstance().reset();
            //clear all.
            updateButtonStates();
        }

        if(AppSettings.isReleaseMode()){
            Bitmap b2 = BitmapUtil.captureView(captureRoot);
            thumbnailImage.setImageBitmap(b2);
        }

    }

    public List<ReportBundle> entries = playlistItems;
    public final void rearrangeLayout(View child, int index) {
        int columnCount = gridLayout.getColumnCount();
        if (child.getVisibility() == View.VISIBLE) {
            GridLayout.LayoutParams params = (GridLayout.LayoutParams) child.getLayoutParams();
            int row = index / columnCount;
            int column = index % columnCount;
            params.columnSpec = GridLayout.spec(column, 1f);
            params.rowSpec = GridLayout.spec(row);
            Log.e("TTTT", "rearrangeLayout row: " + row + " column:" + column);
            child.setLayoutParams(params);
        }
    }

    public final void setChineseIcons() {
        String curentLang = getResources().getConfiguration().locale.getLanguage();
        if (!"zh".equals(curentLang) && !"zh-CN".equals(curentLang)) {
            return;
        }
        if (languageMode == 2) {
            fifthIconButton.setImageResource(R.drawable.ic_fifth_zh);
            iconF.setImageResource(R.drawable.ic_f_zh);
            captureButton3.setImageResource(R.drawable.ic_capture_zh);
            cineButton.setImageResource(R.drawable.ic_cine_zh);
        }
        colorIconJ.setImageResource(R.drawable.ic_color_j_zh);
        colorIconI.setImageResource(R.drawable.ic_color_i_zh);
        closeIcon.setImageResource(R.drawable.ic_close_zh);
        colorIconG.setImageResource(R.drawable.ic_color_g_zh);
        anchorIcon.setImageResource(R.drawable.ic_anchor_zh);
        fourthIcon.setImageResource(R.drawable.ic_fourth_zh);
    }


    // Requests PW mode 1.5 s after a colour switch unless cancelled meanwhile.
    public class DelayThread extends Thread {
        public boolean cancelled = false;

        public void cancel() {
            cancelled = true;
        }

        @Override
        public void run() {
            super.run();
            try {
                Thread.sleep(1500L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (!cancelled) {
                AppConfig.sendAction(AppConfig.AppAction.PW);
            }

        }

        public DelayThread() {}
    }


    public ImageView iconF;
    public EditText aliasInput;
    public EditText ageField;
    public EditText hospitalField;
    public EditText accessionField;
    public EditText dateField;
    public EditText idField;
    public EditText noteField;
    public EditText doctorField;
    public Button actionButton2;

    public boolean busy ;

    public final void saveDicom() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (!PermissionUtil.hasPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
                PermissionUtil.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101);
                return;
            }
        }
        String filename = "images";
        if (!currentPatient.getCode().isEmpty()) {
            filename = currentPatient.getCode();
        }
        if (!currentPatient.getName().isEmpty()) {
            filename += "_" + currentPatient.getName();
        }
        Bitmap bitmap = BitmapUtil.captureView(captureRoot);

        String path = BitmapUtil.saveImage(MainActivity.this, bitmap, filename);
        File dcm = new File(MainActivity.this.getExternalFilesDir(null), "dcm");
        if (!dcm.exists()) {
            dcm.mkdirs();
        }
        String lfilename =  "_" + new java.text.SimpleDateFormat("HH:mm:ss").format(new java.util.Date());
        filename += lfilename + ".dcm";
        File dcm_file = new File(dcm, filename);
        BaseImageView2.syncState();
        float depth = BaseImageView2.getCurrent().getDepth();
        DicomConfig.saveBitmapAsDicom(MainActivity.this, bitmap, dcm_file.getPath(), currentPatient, depth);

        Toast toast = Toast.makeText(MainActivity.this, getString(R.string.dicom_saved), Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
        DicomRecord record = new DicomRecord();
        record.code = currentPatient.getCode();
        record.name = currentPatient.getName();
        record.gender = currentPatient.getGender();
        Date date = currentPatient.getUpdatedAt();
        java.util.Calendar yearCalendar = java.util.Calendar.getInstance();
        yearCalendar.setTime(date);
        int birthYear = yearCalendar.get(java.util.Calendar.YEAR);

        yearCalendar.setTime(new Date());
        int currentYear = yearCalendar.get(java.util.Calendar.YEAR);
        int age = currentYear - birthYear;
        record.age = age;
        record.createdAt = "" + System.currentTimeMillis();
        record.imagePath = path;
        record.owner = RecordDao.getOwner();
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Matrix matrix = new Matrix();
        matrix.postScale(0.2f, 0.2f);

        bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false);
        byte[] b1 = BitmapUtil.toBytes(bitmap);

        record.thumbnail = b1;
        RecordDao.getInstance(null).insert(record);
    }


    public final void captureScreen() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (!PermissionUtil.hasPermissions(MainActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
                PermissionUtil.requestPermissions(MainActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 102);
                return;
            }
        }
        Bitmap bitmap = BitmapUtil.captureView(captureRoot);

        capturePreview.setImageBitmap(bitmap);
        capturePreview.setVisibility(View.VISIBLE);
        busy = true;
        updateButtonStates();
        ImageExporter imgSaver = new ImageExporter();
        VideoExporter videoSynthesizer = VideoExporter.getInstance();
        videoSynthesizer.setListener(imgSaver);
        int r_width = (captureRoot.getWidth() + 8) / 8 * 8;
        int r_height = (captureRoot.getHeight() + 8) / 8 * 8;
        videoSynthesizer.start(MainActivity.this, entries.size(), r_width, r_height, computeFrameRate());

    }

    public ImageView colorIconG;

    public final void loadImageList(String index) {
        int arrayResId = getResources().getIdentifier(index + "_images", "array", getPackageName());
        if (arrayResId == 0) {
            return;
        }
        bitmapList.clear();
        TypedArray bitmap = getResources().obtainTypedArray(arrayResId);
        int length = bitmap.length();
        for (int i = 0; i < length; i++) {
            int resId = bitmap.getResourceId(i, 0);
            Bitmap loadedBitmap = BitmapFactory.decodeResource(getResources(), resId);
            bitmapList.add(loadedBitmap);
        }
        bitmap.recycle();
        bitmapLoader.G(bitmapList);

        View inflate = View.inflate(this, R.layout.popup_image_list, null);
        settingsPopup2 = new PopupWindow(inflate, ViewGroup.LayoutParams.WRAP_CONTENT, bottomPanel2.getHeight(), true);
        settingsPopup2.showAtLocation(bottomPanel2, Gravity.RIGHT, 0, 0);
        RecyclerView recyclerView = (RecyclerView) inflate.findViewById(R.id.image_list);
        if (bitmapList.size() > 10) {
            recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        } else {
            recyclerView.setLayoutManager(new GridLayoutManager(this, 1));
        }
        recyclerView.setAdapter(bitmapLoader);
    }

    public final void setToolIcons() {
        bmModeImage.setImageResource(R.drawable.ic_bm_mode);
        colorModeImage.setImageResource(R.drawable.ic_color_mode);
        anchorImage.setImageResource(R.drawable.ic_anchor);
        iconCenter.setImageResource(R.drawable.ic_center);
        batteryIcon.setImageResource(R.drawable.ic_battery);
        bModeImage.setImageResource(R.drawable.ic_b_mode);
    }
    public TextView hintLabel;
    public TextView statusLabel;
    public LinearLayout infoPanel;
    public PopupWindow optionsPopup;
    public final void showPrivacyPopup() {
        View inflate = View.inflate(MainActivity.this, R.layout.popup_privacy, null);
        final PopupWindow popupWindow = new PopupWindow(inflate, (int) (MyApplication.getDipToPx() * 250.0F), ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.showAtLocation(bottomPanel2, Gravity.CENTER, 0, 0);
        inflate.findViewById(R.id.privacy_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (popupWindow.isShowing()) {
                    Intent intent = new Intent(MainActivity.this, PrivacyActivity.class);
                    intent.putExtra("USER_PRIVACY", "Privacy");
                    startActivity(intent);
                    popupWindow.dismiss();
                }
            }
        });

    }

    public final void setIconByName(ImageView icon, String str) {
        if (icon != null) {
            try {
                String resourceEntryName = getResources().getResourceEntryName(icon.getId());
                String fullResourceName = resourceEntryName + str;
                int drawableResId = getResources().getIdentifier(fullResourceName, "drawable", getPackageName());
                if (drawableResId != 0) {
                    icon.setImageResource(drawableResId);
                }
            } catch (Exception ignored) {
            }
        }
    }

    public ImageView capturePreview;
    public ImageView colorIconJ;
    public ImageView colorIconI;

    public boolean channelListEnabled;
    public ImageView reportShareIcon;
    public ImageView reportEditIcon;
    public ImageView reportIcon;
    public ImageView arrowIconA;
    public ImageView arrowIconB;
    public ImageView imageModeIcon;
    public ImageView focusMarker;
    public ImageView adjustIcon;
    public ImageView presetIcon;
    public TextView idText;
    public EditText searchInput2;
    public TextView gainLabel2;
    public List<PathItem> fileItems = pathItems;

    public final void updateButtonStates() {
        if (channelListEnabled) {
            iconFooter.setEnabled(true);
            iconFooter.setAlpha(1.0f);
            settingsIcon.setEnabled(true);
            settingsIcon.setAlpha(1.0f);
            menuIcon.setEnabled(true);
            menuIcon.setAlpha(1.0f);
            backButton.setEnabled(true);
            backButton.setAlpha(1.0f);
            anchorImage.setEnabled(true);
            anchorImage.setAlpha(1.0f);
            bottomBar2.setEnabled(true);
            bottomBar2.setAlpha(1.0f);
            // 仅当 PA-3C 时 fifthIcon 可用
            if (AppConfig.getProbeModel().startsWith("PA-3C")) {
                fifthIcon.setEnabled(true);
                fifthIcon.setAlpha(1.0f);
            } else {
                fifthIcon.setEnabled(false);
                fifthIcon.setAlpha(0.5f);
            }
        } else {
            iconFooter.setEnabled(false);
            iconFooter.setAlpha(0.5f);
            settingsIcon.setEnabled(false);
            settingsIcon.setAlpha(0.5f);
            menuIcon.setEnabled(false);
            menuIcon.setAlpha(0.5f);
            backButton.setEnabled(false);
            backButton.setAlpha(0.5f);
            anchorImage.setEnabled(false);
            anchorImage.setAlpha(0.5f);
            bottomBar2.setEnabled(false);
            bottomBar2.setAlpha(0.5f);
            fifthIcon.setEnabled(false);
            fifthIcon.setAlpha(0.5f);
        }
        if (busy) {
            chartLayout.setVisibility(View.GONE);
            listPanel.setVisibility(View.VISIBLE);
            fifthIconButton.setEnabled(false);
            fifthIconButton.setAlpha(0.5f);
            imageModeIcon.setEnabled(false);
            imageModeIcon.setAlpha(0.5f);
            captureButton3.setEnabled(false);
            captureButton3.setAlpha(0.5f);
            eighthIconButton.setEnabled(false);
            eighthIconButton.setAlpha(0.5f);
            cineButton.setEnabled(false);
            cineButton.setAlpha(0.5f);
            presetIcon.setEnabled(false);
            presetIcon.setAlpha(0.5f);
            bottomBar.setVisibility(View.VISIBLE);
            infoLayout.setVisibility(View.VISIBLE);
            extraLayout.setVisibility(View.VISIBLE);
            filterLayout.setVisibility(View.VISIBLE);
            if (languageMode == 2) {
                arrowIconA.setEnabled(true);
                arrowIconA.setAlpha(1);
            } else {
                arrowIconA.setEnabled(false);
                arrowIconA.setAlpha(0.5f);
            }
            arrowIconB.setEnabled(true);
            arrowIconB.setAlpha(1.0f);
            emptyIcon.setEnabled(true);
            emptyIcon.setAlpha(1.0f);
            annotateButton.setEnabled(true);
            annotateButton.setAlpha(1.0f);
            depthIcon.setEnabled(true);
            depthIcon.setAlpha(1.0f);
            focusIcon.setVisibility(View.VISIBLE);
            focusMarker.setVisibility(View.VISIBLE);
            adjustIcon.setEnabled(true);
            adjustIcon.setAlpha(1.0f);
            zoomIcon.setEnabled(true);
            zoomIcon.setAlpha(1.0f);
            if (AppConfig.getImagingMode() == AppConfig.AppAction.Color || AppConfig.getImagingMode() == AppConfig.AppAction.PDI) {
                controlPanel.setVisibility(View.VISIBLE);
                contentFrame.setVisibility(View.VISIBLE);
                durationText.setText(getResources().getString(AppResources.StringIds.IMAGING_TITLE));
                cancelButton.setVisibility(View.VISIBLE);
                retryButton.setVisibility(View.VISIBLE);
                connectButton.setVisibility(View.VISIBLE);
                actionButton.setVisibility(View.VISIBLE);
                fifthActionButton.setVisibility(View.GONE);
                scanButton.setVisibility(View.GONE);
                deleteButton.setVisibility(View.GONE);
                clearButton.setVisibility(View.GONE);
            } else if (AppConfig.getImagingMode() == AppConfig.AppAction.PW) {
                controlPanel.setVisibility(View.VISIBLE);
                contentFrame.setVisibility(View.VISIBLE);
                durationText.setText(getResources().getString(AppResources.StringIds.PW_TITLE));
                cancelButton.setVisibility(View.VISIBLE);
                fifthActionButton.setVisibility(View.VISIBLE);
                scanButton.setVisibility(View.VISIBLE);
                deleteButton.setVisibility(View.VISIBLE);
                String flowMode = AppConfig.getProbeModel();
                String vesselFlow = SettingsStore.getInstance(null).getString(flowMode);
                if (vesselFlow != null && vesselFlow.equals("VesselFlow")) {
                    clearButton.setVisibility(View.VISIBLE);
                } else {
                    clearButton.setVisibility(View.GONE);
                }
                actionButton.setVisibility(View.VISIBLE);
                retryButton.setVisibility(View.GONE);
                connectButton.setVisibility(View.GONE);
            } else {
                controlPanel.setVisibility(View.INVISIBLE);
                contentFrame.setVisibility(View.GONE);
                actionButton.setVisibility(View.GONE);
                cancelButton.setVisibility(View.GONE);
                retryButton.setVisibility(View.GONE);
                connectButton.setVisibility(View.GONE);
                fifthActionButton.setVisibility(View.GONE);
                scanButton.setVisibility(View.GONE);
                deleteButton.setVisibility(View.GONE);
                clearButton.setVisibility(View.GONE);
            }
        } else {
            chartLayout.setVisibility(View.VISIBLE);
            listPanel.setVisibility(View.GONE);
            fifthIconButton.setEnabled(true);
            fifthIconButton.setAlpha(1.0f);
            imageModeIcon.setEnabled(true);
            imageModeIcon.setAlpha(1.0f);
            captureButton3.setEnabled(true);
            captureButton3.setAlpha(1.0f);
            eighthIconButton.setEnabled(true);
            eighthIconButton.setAlpha(1.0f);
            cineButton.setEnabled(true);
            cineButton.setAlpha(1.0f);
            presetIcon.setEnabled(true);
            presetIcon.setAlpha(1.0f);
            if (!entries.isEmpty()) {
                reportIcon.setEnabled(true);
                reportIcon.setAlpha(1.0f);
                freezeIcon.setEnabled(true);
                freezeIcon.setAlpha(1.0f);
                reportEditIcon.setEnabled(true);
                reportEditIcon.setAlpha(1.0f);
                anchorIcon.setEnabled(true);
                anchorIcon.setAlpha(1.0f);
                reportShareIcon.setEnabled(true);
                reportShareIcon.setAlpha(1.0f);
                closeIcon.setEnabled(true);
                closeIcon.setAlpha(1.0f);
            } else {
                reportIcon.setEnabled(false);
                reportIcon.setAlpha(0.5f);
                freezeIcon.setEnabled(false);
                freezeIcon.setAlpha(0.5f);
                reportEditIcon.setEnabled(false);
                reportEditIcon.setAlpha(0.5f);
                anchorIcon.setEnabled(false);
                anchorIcon.setAlpha(0.5f);
                reportShareIcon.setEnabled(false);
                reportShareIcon.setAlpha(0.5f);
                closeIcon.setEnabled(false);
                closeIcon.setAlpha(0.5f);
            }
            bottomBar.setVisibility(View.GONE);
            infoLayout.setVisibility(View.GONE);
            extraLayout.setVisibility(View.GONE);
            filterLayout.setVisibility(View.GONE);
            contentFrame.setVisibility(View.GONE);
            actionButton.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);
            retryButton.setVisibility(View.GONE);
            connectButton.setVisibility(View.GONE);
            fifthActionButton.setVisibility(View.GONE);
            scanButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
            clearButton.setVisibility(View.GONE);
            arrowIconA.setEnabled(false);
            arrowIconA.setAlpha(0.5f);
            arrowIconB.setEnabled(false);
            arrowIconB.setAlpha(0.5f);
            emptyIcon.setEnabled(false);
            emptyIcon.setAlpha(0.5f);
            annotateButton.setEnabled(false);
            annotateButton.setAlpha(0.5f);
            depthIcon.setEnabled(false);
            depthIcon.setAlpha(0.5f);
            focusIcon.setVisibility(View.INVISIBLE);
            focusMarker.setVisibility(View.INVISIBLE);
            adjustIcon.setEnabled(false);
            adjustIcon.setAlpha(0.5f);
            zoomIcon.setEnabled(false);
            zoomIcon.setAlpha(0.5f);
        }
        if (hasSelection) {
            reportIcon.setEnabled(false);
            reportIcon.setAlpha(0.5f);
            freezeIcon.setEnabled(false);
            freezeIcon.setAlpha(0.5f);
            reportEditIcon.setEnabled(false);
            reportEditIcon.setAlpha(0.5f);
            anchorIcon.setEnabled(false);
            anchorIcon.setAlpha(0.5f);
            closeIcon.setEnabled(false);
            closeIcon.setAlpha(0.5f);
            fifthIconButton.setEnabled(false);
            fifthIconButton.setAlpha(0.5f);
            imageModeIcon.setEnabled(false);
            imageModeIcon.setAlpha(0.5f);
            captureButton3.setEnabled(false);
            captureButton3.setAlpha(0.5f);
            eighthIconButton.setEnabled(false);
            eighthIconButton.setAlpha(0.5f);
            cineButton.setEnabled(false);
            cineButton.setAlpha(0.5f);
            presetIcon.setEnabled(false);
            presetIcon.setAlpha(0.5f);
            bottomBar2.setEnabled(false);
            bottomBar2.setAlpha(0.5f);
            anchorImage.setEnabled(false);
            anchorImage.setAlpha(0.5f);
        }
        if (connecting) {
            iconFooter.setEnabled(false);
            iconFooter.setAlpha(0.5f);
            settingsIcon.setEnabled(false);
            settingsIcon.setAlpha(0.5f);
            reportIcon.setEnabled(false);
            reportIcon.setAlpha(0.5f);
            freezeIcon.setEnabled(false);
            freezeIcon.setAlpha(0.5f);
            reportEditIcon.setEnabled(false);
            reportEditIcon.setAlpha(0.5f);
            anchorIcon.setEnabled(false);
            anchorIcon.setAlpha(0.5f);
            reportShareIcon.setEnabled(false);
            reportShareIcon.setAlpha(0.5f);
            closeIcon.setEnabled(false);
            closeIcon.setAlpha(0.5f);
            fifthIconButton.setEnabled(false);
            fifthIconButton.setAlpha(0.5f);
            imageModeIcon.setEnabled(false);
            imageModeIcon.setAlpha(0.5f);
            captureButton3.setEnabled(false);
            captureButton3.setAlpha(0.5f);
            eighthIconButton.setEnabled(false);
            eighthIconButton.setAlpha(0.5f);
            cineButton.setEnabled(false);
            cineButton.setAlpha(0.5f);
            presetIcon.setEnabled(false);
            presetIcon.setAlpha(0.5f);
            bottomBar2.setEnabled(false);
            bottomBar2.setAlpha(0.5f);
            anchorImage.setEnabled(false);
            anchorImage.setAlpha(0.5f);
            bottomBar.setVisibility(View.GONE);
            infoLayout.setVisibility(View.GONE);
            extraLayout.setVisibility(View.GONE);
            filterLayout.setVisibility(View.GONE);
            contentFrame.setVisibility(View.GONE);
            actionButton.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);
            retryButton.setVisibility(View.GONE);
            connectButton.setVisibility(View.GONE);
            fifthActionButton.setVisibility(View.GONE);
            scanButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
            clearButton.setVisibility(View.GONE);
            arrowIconA.setEnabled(false);
            arrowIconA.setAlpha(0.5f);
            arrowIconB.setEnabled(false);
            arrowIconB.setAlpha(0.5f);
            emptyIcon.setEnabled(false);
            emptyIcon.setAlpha(0.5f);
            annotateButton.setEnabled(false);
            annotateButton.setAlpha(0.5f);
            depthIcon.setEnabled(false);
            depthIcon.setAlpha(0.5f);
            focusIcon.setVisibility(View.INVISIBLE);
            focusMarker.setVisibility(View.INVISIBLE);
            playIcon.setEnabled(false);
            playIcon.setAlpha(0.5f);
            adjustIcon.setEnabled(false);
            adjustIcon.setAlpha(0.5f);
            zoomIcon.setEnabled(false);
            zoomIcon.setAlpha(0.5f);
            backButton.setEnabled(false);
            backButton.setAlpha(0.5f);
            backIcon.setEnabled(false);
            backIcon.setAlpha(0.5f);
        } else {
            playIcon.setEnabled(true);
            playIcon.setAlpha(1.0f);
            backIcon.setEnabled(true);
            backIcon.setAlpha(1.0f);
        }
    }

    public final void showPatient(PatientRecord patient) {
        PatientUtil.recordPatient(patient);
        hintText.setText(getResources().getString(AppResources.StringIds.NAME_LABEL) + patient.getName());
        idText.setText(getResources().getString(AppResources.StringIds.ID_LABEL) + patient.getCode());
        String gender = patient.getGender() == 1 ? getResources().getString(AppResources.StringIds.MALE) : getResources().getString(AppResources.StringIds.FEMALE);
        deviceNameText.setText(getResources().getString(AppResources.StringIds.GENDER_LABEL) + gender);
        Date date = patient.getUpdatedAt();
        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(date);
        int year1 = cal1.get(Calendar.YEAR);
        cal1.setTime(new Date());
        int year2 = cal1.get(Calendar.YEAR);
        int age = year2 - year1;
        gainLabel2.setText(getResources().getString(AppResources.StringIds.AGE_LABEL) + age);
        if (patient.enabled) {
            Date date1 = new Date();
            Date date2 = patient.createdAt;
            long diff = (date1.getTime() - date2.getTime()) / 1000 / 60 / 60 / 24;
            int weeks = (int) (diff / 7);
            int days = (int) (diff % 7);
            cursorText.setVisibility(View.VISIBLE);
            cursorText.setText(getString(AppResources.StringIds.AGE_WEEKS_LABEL) + weeks + "w" + days + "d");
        }
    }

    public final void loadDcmFiles(String patientName, String accession, String seqName, String imageId) {
        File dir = new File(getExternalFilesDir(null), "dcm");
        List<String> paths = PermissionUtil.listFiles(dir, ".dcm");
        List<String> routing = DcmRegistry.getInstance(null).getFileNames();
        fileItems.clear();
        for (String path : paths) {
            String fn = path.substring(path.lastIndexOf("/") + 1);
            if (routing.contains(fn))
                continue;
            // Names with three or four "_"-separated parts are filtered (the last two filters
            // need four parts); all others are listed
            String[] parts = fn.split("_");
            // String.split drops trailing empty parts, so a name such as "a_b_c_" has three parts
            // and is filtered on its first two parts only.
            if (parts != null && (parts.length == 3 || parts.length == 4)) {
                if (!patientName.isEmpty() && !parts[0].startsWith(patientName)) {
                    continue;
                }
                if (!accession.isEmpty() && !parts[1].startsWith(accession)) {
                    continue;
                }
                if (parts.length == 4 && !seqName.isEmpty() && !parts[2].startsWith(seqName)) {
                    continue;
                }
                if (parts.length == 4 && !imageId.isEmpty() && !parts[3].startsWith(imageId)) {
                    continue;
                }
            }
            PathItem pathItem = new PathItem();
            pathItem.path = path;
            pathItem.selected = false;
            fileItems.add(pathItem);
        }
        fileAdapter2.notifyDataSetChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 10013) {
            if (resultCode != RESULT_OK) {
                return;
            }
            if (data == null) {
                return;
            }
            PatientRecord patient = (PatientRecord) data.getSerializableExtra("Patient");
            currentPatient = patient;
            showPatient(patient);
        } else if (requestCode == SettingActivity.REQUEST_CODE && resultCode == RESULT_OK) {
            AppConfig.setWifiChannel(data.getIntExtra("channel", AppConfig.getWifiChannel()));
        }
    }

    public static final int MSG_CODE_10017 = 10017;
    public static final int MSG_CODE_10018 = 10018;
    public static final int MSG_CODE_10019 = 10019;
    public static final int MSG_CODE_10020 = 10020;
    public static final int MSG_CODE_10021 = 10021;
    public static final int MSG_PLAYBACK_FINISHED = 10002;
    public static final int MSG_CODE_100021 = 100021;
    public static final int MSG_CODE_10006 = 10006;
    public static final int MSG_CODE_10007 = 10007;
    public static final int REQUEST_PATIENT = 10013;
    public static final int MSG_SEND_RESULT = 10014;
    public static final int MSG_PING_FAILED = 10015;
    public static final int MSG_CODE_10016 = 10016;
    public ImageView bmModeIcon;
    public boolean deviceConnected;
    public View modeView;
    public boolean autoSave;
    public PopupWindow modePopup;
    public ImageView pdiModeIcon;
    public ImageView pwModeIcon;
    public Timer playbackTimer;
    public int selectedChannel;
    public ImageView thumbnailIcon;
    public TextView cineCountText;
    public BaseImageView2 measureView;
    public LinearLayout normalSettingsLayout;
    public PopupWindow tgcPopup;
    public LinearLayout adminSettingsLayout;
    public View presetListView;
    public PopupWindow resetPopup;
    public PopupWindow presetPopup;
    public View dicomSettingsView;
    public StringResourceAdapter presetAdapter;
    public PopupWindow dicomSettingsPopup;
    public USImageButton menuButton;
    public LinearLayout localTabLayout;
    public LinearLayout storeTabLayout;
    public LinearLayout worklistTabLayout;
    public float touchStartY;
    public TextView localTabText;
    public PwModeDelayThread pwModeDelayThread;
    public TextView storeTabText;
    public AppCompatButton gainButton;
    public TextView worklistTabText;
    public AppCompatButton depthButton;
    public AppCompatButton focusButton;
    public Timer statusTimer;
    public EditText localPortInput;
    public AppCompatButton frequencyButton;
    public EditText localHostInput;
    public AppCompatButton dynamicRangeButton;
    public EditText localStationInput;
    public AppCompatButton harmonicButton;
    public TextView progressText;
    public EditText storeAeTitleInput;
    public AppCompatButton steerButton;
    public ImageView resultImage;
    public EditText storeHostInput;
    public AppCompatButton baselineButton;
    public EditText storePortInput;
    public ImageView dualViewIcon;
    public EditText worklistAeTitleInput;
    public Controller controller;
    public EditText worklistHostInput;
    public View imagePopupView;
    public EditText worklistPortInput;
    public ImageView tgcIcon;
    public PopupWindow measurePopup;
    public StringResourceAdapter probeAdapter;
    public ImageView captureIcon;
    public View worklistView;
    public ImageView recordIcon;
    public PopupWindow worklistPopup;
    public ImageView patientIcon;
    public ImageView dataIcon;
    public ImageView annotationIcon;
    public LinearLayout toolLayout;
    public TextView depthText;
    public ImageView stopIcon;
    public boolean worklistLoaded;
    public ImageView compareFreezeIcon;
    public GenericAdapter<PathItem> localFileAdapter;
    public PopupWindow passwordPopup;
    public TextView presetLabel;
    public ImageView compareCloseIcon;
    public EditText passwordInput;
    public LinearLayout modeLayout;
    public ImageView compareImage;
    public LinearLayout parameterLayout;
    public TextView modalityLabel;
    public LinearLayout measureLayout;
    public LinearLayout worklistButtonLayout;
    public LinearLayout cineLayout;
    public TextView frequencyText;
    public EditText filterIdInput;
    public TextView probeText;
    public EditText filterNameInput;
    public TextView batteryText;
    public EditText filterDateInput;
    public TextView temperatureText;
    public TextView frameRateText;
    public EditText filterModalityInput;
    public TextView versionText;
    public EditText filterAccessionInput;
    public StatusReceiver statusReceiver;
    public View progressView;
    public RelativeLayout controlContainer;
    public ConnectTask connectTask;
    public ImageView arrowIcon;
    public LinkHandler linkHandler;
    public ImageView bModeIcon;
    public int permissionRequestCode;
    public String logTag;
    public String savePath;
    public List<ReportBundle> cineFrames = playlistItems;
    public boolean playing;
    public ReportBundle currentFrame;
    public List<String> presetNames = examTypes;
    public FrameWorker frameWorker;
    public final Set<String> selectedPaths = checkedPaths;
    public List<Bitmap> thumbnails;
    public List<PathItem> localFiles = pathItems;
    public boolean worklistMode;
    public int sendTotal;
    public int sendSuccess;
    public boolean pingInProgress;
    /** Set as a send starts (setSendInProgress), cleared by its result's handler (setSaving). */
    public boolean sendInProgress;
    public Handler handler = uiHandler;

    public class PwModeDelayThread extends Thread {
        public boolean cancelled = false;

        public void cancel() {
            cancelled = true;
        }

        @Override
        public void run() {
            super.run();
            try {
                Thread.sleep(1500L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // switch to PW unless cancelled while waiting
            if (!cancelled) {
                AppConfig.setMode(AppConfig.AppAction.PW);
            }
        }

        public PwModeDelayThread() {}
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == AppResources.ViewIds.wifiSettingsButton) {
            startActivity(new Intent("android.settings.WIFI_SETTINGS"));

        } else if (id == AppResources.ViewIds.tgcButton) {
            View depthLayout = getLayoutInflater().inflate(AppResources.LayoutIds.tgcPopup, null, false);
            tgcPopup = new PopupWindow(depthLayout, (int) (MyApplication.getDensity() * 150F), ViewGroup.LayoutParams.WRAP_CONTENT, true);
            int [] begin = new int[2];
            int [] begin2 = new int[2];
            rootLayout.getLocationInWindow(begin);
            tgcIcon.getLocationInWindow(begin2);
            tgcPopup.showAtLocation(rootLayout, 0, begin2[0], begin[1]);

            final SeekBar seekBar1 = (SeekBar) depthLayout.findViewById(AppResources.ViewIds.tgcSeekBar1);
            seekBar1.setMax(255);
            seekBar1.setOnSeekBarChangeListener(this);
            final SeekBar seekBar2 = (SeekBar) depthLayout.findViewById(AppResources.ViewIds.tgcSeekBar2);
            seekBar2.setMax(255);
            seekBar2.setOnSeekBarChangeListener(this);
            final SeekBar seekBar3 = (SeekBar) depthLayout.findViewById(AppResources.ViewIds.tgcSeekBar3);
            seekBar3.setMax(255);
            seekBar3.setOnSeekBarChangeListener(this);
            final SeekBar seekBar4 = (SeekBar) depthLayout.findViewById(AppResources.ViewIds.tgcSeekBar4);
            seekBar4.setMax(255);
            seekBar4.setOnSeekBarChangeListener(this);
            final SeekBar seekBar5 = (SeekBar) depthLayout.findViewById(AppResources.ViewIds.tgcSeekBar5);
            seekBar5.setMax(255);
            seekBar5.setOnSeekBarChangeListener(this);
            final SeekBar seekBar6 = (SeekBar) depthLayout.findViewById(AppResources.ViewIds.tgcSeekBar6);
            seekBar6.setMax(255);
            seekBar6.setOnSeekBarChangeListener(this);
            final SeekBar seekBar7 = (SeekBar) depthLayout.findViewById(AppResources.ViewIds.tgcSeekBar7);
            seekBar7.setMax(255);
            seekBar7.setOnSeekBarChangeListener(this);
            final SeekBar seekBar8 = (SeekBar) depthLayout.findViewById(AppResources.ViewIds.tgcSeekBar8);
            seekBar8.setMax(255);
            seekBar8.setOnSeekBarChangeListener(this);
            final SeekBar finalSeekBar2 = seekBar2;
            final SeekBar finalSeekBar3 = seekBar3;
            final SeekBar finalSeekBar4 = seekBar4;
            final SeekBar finalSeekBar5 = seekBar5;
            TextView reset = (TextView) depthLayout.findViewById(AppResources.ViewIds.tgcResetButton);
            reset.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int ori = 255 / 2;
                    seekBar1.setProgress(ori);
                    finalSeekBar2.setProgress(ori);
                    finalSeekBar3.setProgress(ori);
                    finalSeekBar4.setProgress(ori);
                    finalSeekBar5.setProgress(ori);
                    seekBar6.setProgress(ori);
                    seekBar7.setProgress(ori);
                    seekBar8.setProgress(ori);
                }
            });
            if (AppConfig.isTgcSet()) {
                seekBar1.setProgress(AppConfig.getTgc(0));
                finalSeekBar2.setProgress(AppConfig.getTgc(1));
                finalSeekBar3.setProgress(AppConfig.getTgc(2));
                finalSeekBar4.setProgress(AppConfig.getTgc(3));
                finalSeekBar5.setProgress(AppConfig.getTgc(4));
                seekBar6.setProgress(AppConfig.getTgc(5));
                seekBar7.setProgress(AppConfig.getTgc(6));
                seekBar8.setProgress(AppConfig.getTgc(7));
            }

        } else if (id == AppResources.ViewIds.presetButton) {

            if(presetNames.size()>=1) {

                presetListView = View.inflate(this, AppResources.LayoutIds.presetPopup, null);
                int [] begin = new int[2];
                int [] begin2 = new int[2];
                rootLayout.getLocationInWindow(begin);
                presetLabel.getLocationInWindow(begin2);

                int hh = (int) (MyApplication.getDensity() * presetNames.size() * 40F);
                if(hh > MyApplication.getDensity() * 250F){
                    hh = (int) (MyApplication.getDensity() * 250F);
                }
                if (MyApplication.isPad()) {
                    presetPopup = new PopupWindow(presetListView, (int) (MyApplication.getDensity() * 150F), hh, true);
                    presetPopup.showAtLocation(rootLayout, 0, begin2[0], begin[1]);
                } else {
                    presetPopup = new PopupWindow(presetListView, (int) (MyApplication.getDensity() * 150F), hh, true);
                    presetPopup.showAtLocation(rootLayout, 0, begin2[0], begin[1]);
                }
                presetListView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (getPresetPopup(MainActivity.this) != null && getPresetPopup(MainActivity.this).isShowing()) {
                            getPresetPopup(MainActivity.this).dismiss();
                            setPresetPopup(MainActivity.this, null);
                        }
                        return false;
                    }
                });
                ListView list = (ListView) presetListView.findViewById(AppResources.ViewIds.presetList);
                list.setAdapter(presetAdapter);

            }
        } else if (id == AppResources.ViewIds.freezeButton || id == AppResources.ViewIds.compareFreezeButton || id == AppResources.ViewIds.sideFreezeButton) {
            if (this.frozen) {
                compareFreezeIcon.setImageResource(AppResources.DrawableIds.freezeOn);

            } else {
                compareFreezeIcon.setImageResource(AppResources.DrawableIds.freezeOff);
            }
            AppConfig.toggleFreeze();

        } else if (id == AppResources.ViewIds.bModeButton) {
            AppConfig.setMode(AppConfig.AppAction.B);
            updateModeIcons();
            bModeIcon.setImageResource(AppResources.DrawableIds.bModeOn);

        } else if (id == AppResources.ViewIds.bmModeButton) {
            AppConfig.setMode(AppConfig.AppAction.BM);
            updateModeIcons();
            bmModeIcon.setImageResource(AppResources.DrawableIds.bmModeOn);

        } else if (id == AppResources.ViewIds.colorModeButton) {
            AppConfig.setMode(AppConfig.AppAction.Color);
            updateModeIcons();
            colorModeIcon.setImageResource(AppResources.DrawableIds.colorModeOn);

        } else if (id == AppResources.ViewIds.pdiModeButton) {
            AppConfig.setMode(AppConfig.AppAction.PDI);
            updateModeIcons();
            pdiModeIcon.setImageResource(AppResources.DrawableIds.pdiModeOn);

        } else if (id == AppResources.ViewIds.pwModeButton) {
            AppConfig.setMode(AppConfig.AppAction.PW);
            updateModeIcons();
            pwModeIcon.setImageResource(AppResources.DrawableIds.pwModeOn);

        } else if (id == AppResources.ViewIds.hprfButton) {
            if (AppConfig.getProbeModel().startsWith("PA-3C")) {
                if (AppConfig.getMode() != AppConfig.AppAction.PW) {
                    AppConfig.setMode(AppConfig.AppAction.PW);
                }
                AppConfig.setPrf(4);
                updateModeIcons();
                pwModeIcon.setImageResource(AppResources.DrawableIds.hprfModeOn);
            }

        } else if (id == AppResources.ViewIds.bGainButton) {
            AppConfig.setBGain(AppConfig.getBGain() + 10);

        } else if (id == AppResources.ViewIds.autoButton) {
            AppConfig.setAutoMode(!AppConfig.isAutoMode());

        } else if (id == AppResources.ViewIds.focusUpButton) {
            AppConfig.focusUp();
        } else if (id == AppResources.ViewIds.focusDownButton) {
            AppConfig.focusDown();
        } else if (id == AppResources.ViewIds.flowGainUpButton) {
            if (AppConfig.getMode() == AppConfig.AppAction.Color) {
                AppConfig.setColorGain(AppConfig.getColorGain() + 5);
            } else if (AppConfig.getMode() == AppConfig.AppAction.PW) {
                AppConfig.setPwGain(AppConfig.getPwGain() + 5);
            }

        } else if (id == AppResources.ViewIds.flowGainDownButton) {
            if (AppConfig.getMode() == AppConfig.AppAction.Color) {
                AppConfig.setColorGain(AppConfig.getColorGain() - 5);
            } else if (AppConfig.getMode() == AppConfig.AppAction.PW) {
                AppConfig.setPwGain(AppConfig.getPwGain() - 5);
            }

        } else if (id == AppResources.ViewIds.wallFilterButton) {
            if (AppConfig.getMode() == AppConfig.AppAction.Color || AppConfig.getMode() == AppConfig.AppAction.PDI) {
                AppConfig.setColorWallFilter(AppConfig.getColorWallFilter() + 1);
            } else if (AppConfig.getMode() == AppConfig.AppAction.PW) {
                AppConfig.setPwWallFilter(AppConfig.getPwWallFilter() + 1);
            }

        } else if (id == AppResources.ViewIds.prfButton) {

            if (AppConfig.getMode() == AppConfig.AppAction.PW) {
                AppConfig.setPrf(AppConfig.getPrf() + 1);
            } else if (AppConfig.getMode() == AppConfig.AppAction.Color || AppConfig.getMode() == AppConfig.AppAction.PDI) {
                AppConfig.setColorPrf(AppConfig.getColorPrf() + 1);
            }

        } else if (id == AppResources.ViewIds.persistenceButton) {
            AppConfig.setPersistence(AppConfig.getPersistence() + 1);

        } else if (id == AppResources.ViewIds.harmonicButton) {
            AppConfig.setHarmonic(!AppConfig.isHarmonic());

        } else if (id == AppResources.ViewIds.angleButton) {
            AppConfig.setAngle(AppConfig.getAngle() + 5);

        } else if (id == AppResources.ViewIds.sampleVolumeButton) {
            AppConfig.setSampleVolume(AppConfig.getSampleVolume() + 1);
        } else if (id == AppResources.ViewIds.baselineButton) {
            AppConfig.setBaseline(AppConfig.getBaseline() + 1);
        } else if (id == AppResources.ViewIds.vesselFlowPrfButton) {

            String model = AppConfig.getProbeModel();
            String devType = SettingsStore.getInstance(null).getDeviceType(model);

            if (devType.equals("VesselFlow")) {

                if (AppConfig.getProbeType() == 8) {
                    int prf = AppConfig.getPrf();
                    if (prf < 4) {
                        if (BaseImageView2.getCurrent() instanceof PwDscorViewer) {
                            ((PwDscorViewer) BaseImageView2.getCurrent()).refresh();
                        } else if (BaseImageView2.getCurrent() instanceof CompositeView) {
                            CompositeView cv = (CompositeView) BaseImageView2.getCurrent();
                            if (cv.getInner() instanceof PwDscorViewer) {
                                ((PwDscorViewer) cv.getInner()).refresh();
                            }
                        }
                        AppConfig.setVesselFlowMode(true);
                        JSONObject jsonObject = SettingsStore.getInstance(null).getConfig(model, devType);

                        try {
                            prf = Integer.parseInt(jsonObject.getString("bd_PRF_flow"));

                        } catch (JSONException e) {
                            AppConfig.setPrf(6);
                            prf = 6;
                            AppConfig.setAutoMode(true);
                            e.printStackTrace();
                        }
                        AppConfig.setPrf(prf);
                        AppConfig.setAutoMode(true);
                    } else {
                        AppConfig.setVesselFlowMode(false);
                        JSONObject jsonObject = SettingsStore.getInstance(null).getConfig(model, devType);

                        try {
                            prf = Integer.parseInt(jsonObject.getString("bd_PRF"));

                        } catch (JSONException e) {
                            AppConfig.setPrf(3);
                            e.printStackTrace();
                        }
                        AppConfig.setPrf(prf > 3 ? 3 : prf);
                    }
                }
            } else {
                int prf = AppConfig.getPrf();
                prf = (prf + 1) % 4;
                AppConfig.setPrf(prf);
            }

        } else if (id == AppResources.ViewIds.dualViewButton) {
            if(!AppConfig.isDualView()){
                dualViewIcon.setImageResource(AppResources.DrawableIds.dualViewOn);
            }else{
                CompositeView.getInstance(null).reset();
                dualViewIcon.setImageResource(AppResources.DrawableIds.dualViewOff);
            }
            AppConfig.setDualView(!AppConfig.isDualView());

        } else if (id == AppResources.ViewIds.initialRrButton) {
            BaseImageView2.setInitialRr(!BaseImageView2.isInitialRr());
        } else if (id == AppResources.ViewIds.mirrorButton) {
            BaseImageView2.setMirror(!BaseImageView2.isMirror());

        } else if (id == AppResources.ViewIds.guideButton) {
            AppSettings.setGuideEnabled(!AppSettings.isGuideEnabled());

        } else if (id == AppResources.ViewIds.clearMeasureButton) {
            if (BaseImageView2.getCurrent() != null) {
                if (BaseImageView2.getCurrent().hasMeasurement()) {
                    BaseImageView2.getCurrent().setMeasureStep(0);
                }
                if (AppConfig.isReplaying()) {
                    BaseImageView2.getCurrent().setReplay(false);
                }
                BaseImageView2.getCurrent().clearMeasures();
            }
            resultImage.setImageBitmap(null);

        } else if (id == AppResources.ViewIds.measureNextButton) {

            if (BaseImageView2.getCurrent().hasMeasurement()) {
                BaseImageView2.getCurrent().setMeasureStep(1);
            }
        } else if (id == AppResources.ViewIds.measureDoneButton) {

            if (BaseImageView2.getCurrent().hasMeasurement()) {
                BaseImageView2.getCurrent().setMeasureStep(2);
            }

            if (AppConfig.isReplaying()) {
                BaseImageView2.getCurrent().setReplay(false);
            }

        } else if (id == AppResources.ViewIds.biopsyButton) {
            AppSettings.setBiopsyEnabled(!AppSettings.isBiopsyEnabled());

        } else if (id == AppResources.ViewIds.reloadPresetButton) {
            resultImage.setImageBitmap(null);
            applyScanMode(SettingsStore.getInstance(null).getDeviceType(AppConfig.getProbeModel()));

        } else if (id == AppResources.ViewIds.compareOnButton) {
            AppSettings.setCompareMode(true);
            compareImage.setVisibility(View.VISIBLE);
            compareFreezeIcon.setVisibility(View.VISIBLE);
            compareCloseIcon.setVisibility(View.VISIBLE);
            if(!this.frozen){
                Bitmap bm = BitmapUtil.captureView(imageLayout);
                compareImage.setImageBitmap(bm);
            }


        } else if (id == AppResources.ViewIds.compareOffButton) {
            AppSettings.setCompareMode(false);
            compareImage.setVisibility(View.GONE);
            compareFreezeIcon.setVisibility(View.GONE);
            compareCloseIcon.setVisibility(View.GONE);

        } else if (id == AppResources.ViewIds.saveImageButton) {
            saveDicom();

        } else if (id == AppResources.ViewIds.saveCineButton) {
            captureScreen();

        } else if (id == AppResources.ViewIds.applyViewButton) {
            showViewPopup(BaseImageView2.getCurrent());

        } else if (id == AppResources.ViewIds.lineMeasureItem) {
            LineMeasure lm=new LineMeasure();
            measureView.addMeasure(lm);
            measurePopup.dismiss();
            measurePopup=null;

        } else if (id == AppResources.ViewIds.lengthRatioItem) {
            LengthRatioMeasure lr=new LengthRatioMeasure();
            measureView.addMeasure(lr);
            measurePopup.dismiss();
            measurePopup=null;

        } else if (id == AppResources.ViewIds.angleItem) {
            AngleMeasure am=new AngleMeasure();
            measureView.addMeasure(am);
            measurePopup.dismiss();
            measurePopup=null;

        } else if (id == AppResources.ViewIds.slopeItem) {
            SlopeMeasure sm=new SlopeMeasure();
            measureView.addMeasure(sm);
            measurePopup.dismiss();
            measurePopup=null;

        } else if (id == AppResources.ViewIds.areaItem) {
            AreaMeasure2 am2=new AreaMeasure2();
            measureView.addMeasure(am2);
            measurePopup.dismiss();
            measurePopup=null;

        } else if (id == AppResources.ViewIds.timingItem) {
            DistanceCalipers at=new DistanceCalipers();
            measureView.addMeasure(at);
            measurePopup.dismiss();
            measurePopup=null;

        } else if (id == AppResources.ViewIds.overlayItem) {
            MeasureOverlay md=new MeasureOverlay();
            measureView.addMeasure(md);
            measurePopup.dismiss();
            measurePopup=null;

        } else if (id == AppResources.ViewIds.rulerItem) {
            DistanceMeasure val=new DistanceMeasure();
            measureView.addMeasure(val);
            measurePopup.dismiss();
            measurePopup=null;

        } else if (id == AppResources.ViewIds.probeItem) {
            FatMeasureView pbm=new FatMeasureView();
            measureView.addMeasure(pbm);
            measurePopup.dismiss();
            measurePopup=null;

        } else if (id == AppResources.ViewIds.markerItem) {
            MarkerTool mrt=new MarkerTool();
            measureView.addMeasure(mrt);
            measurePopup.dismiss();
            measurePopup=null;

        } else if (id == AppResources.ViewIds.volumeItem) {
            VolumeMeasure volt=new VolumeMeasure();
            measureView.addMeasure(volt);
            measurePopup.dismiss();
            measurePopup=null;

        } else if (id == AppResources.ViewIds.depthItem) {
            DepthMeasure dpt=new DepthMeasure();
            measureView.addMeasure(dpt);
            measurePopup.dismiss();
            measurePopup=null;

        } else if (id == AppResources.ViewIds.deleteMeasureItem) {
            if (BaseImageView2.getCurrent().hasMeasurement()) {
                measureView.clearMeasures();
                measurePopup.dismiss();
                measurePopup=null;
            }

        } else if (id == AppResources.ViewIds.areaToolItem) {
            AreaMeasureTool att=new AreaMeasureTool();
            measureView.addMeasure(att);
            measurePopup.dismiss();
            measurePopup=null;

        } else if (id == AppResources.ViewIds.weightItem) {
            WeightOverlay wot=new WeightOverlay();
            measureView.addMeasure(wot);
            measurePopup.dismiss();
            measurePopup=null;

        } else if (id == AppResources.ViewIds.peakItem) {
            VelocityCursor ptt=new VelocityCursor();
            measureView.addMeasure(ptt);
            measurePopup.dismiss();
            measurePopup=null;

        } else if (id == AppResources.ViewIds.heartRateItem) {
            HeartRateTool hr=new HeartRateTool();
            measureView.addMeasure(hr);
            measurePopup.dismiss();
            measurePopup=null;

        } else if (id == AppResources.ViewIds.spectrumVelocityItem) {
            SpectrumVelocityTool svt=new SpectrumVelocityTool();
            if(currentFrame.header.data.containsKey("pw_data")){
                PwData pwData = (PwData) currentFrame.header.data.get("pw_data");
                DeviceManager.getInstance().setParams(pwData.params);
                int tmpData[] = new int[currentFrame.payload.length];
                // reverse each 64-sample half of every 128-sample line
                for (int i = 0; i < currentFrame.payload.length / 128; ++i) {
                    for (int k = 0; k <= 63; ++k) {
                        tmpData[i * 128 + k] = currentFrame.payload[i * 128 + 63 - k];
                    }
                    for (int k = 64; k <= 127; ++k) {
                        tmpData[i * 128 + k] = currentFrame.payload[i * 128 + 127 - (k - 64)];
                    }
                }
                int rotate = AppConfig.getBaseline();
                if (rotate != 2) {
                    tmpData = ArrayRotator.shift(tmpData, tmpData.length, rotate);
                }
                int tmpSize = 32 * rotate;
                if (tmpSize == 128) {
                    tmpSize = 127;
                }
                int[] curve = VesselFlow.GenCurve(tmpData, tmpData.length, tmpSize);
                int [] result = null;
                if (curve != null) {
                    result = new int[curve.length];
                    System.arraycopy(curve, 0, result, 0, curve.length);
                }
                svt.setCurve(result);
                svt.setPeak(VesselFlow.findPeak());
                svt.setSd(VesselFlow.findSD());
            }

            measureView.addMeasure(svt);
            measurePopup.dismiss();
            measurePopup=null;

        } else if (id == AppResources.ViewIds.flowItem) {
            DiameterLine flt=new DiameterLine();
            measureView.addMeasure(flt);
            measurePopup.dismiss();
            measurePopup=null;

        } else if (id == AppResources.ViewIds.spectrumItem) {
            FlowTrace stt=new FlowTrace();
            int[] result = null;
            if(currentFrame.header.data.containsKey("pw_data")){
                int tmpData[] = new int[currentFrame.payload.length];
                // reverse each 64-sample half of every 128-sample line
                for (int i = 0; i < currentFrame.payload.length / 128; ++i) {
                    for (int k = 0; k <= 63; ++k) {
                        tmpData[i * 128 + k] = currentFrame.payload[i * 128 + 63 - k];
                    }
                    for (int k = 64; k <= 127; ++k) {
                        tmpData[i * 128 + k] = currentFrame.payload[i * 128 + 127 - (k - 64)];
                    }
                }
                int rotate = AppConfig.getBaseline();
                if (rotate != 2) {
                    tmpData = ArrayRotator.shift(tmpData, tmpData.length, rotate);
                }
                int tmpSize = 32 * rotate;
                if (tmpSize == 128) {
                    tmpSize = 127;
                }
                int[] curve = VesselFlow.GenCurve(tmpData, tmpData.length, tmpSize);

                if (curve != null) {
                    result = new int[curve.length];
                    System.arraycopy(curve, 0, result, 0, curve.length);
                }
            }
            stt.setCurve(result);
            measureView.addMeasure(stt);
            measurePopup.dismiss();
            measurePopup=null;

        } else if (id == AppResources.ViewIds.calipersItem) {
            DistanceCalipers dct=new DistanceCalipers();
            measureView.addMeasure(dct);
            measurePopup.dismiss();
            measurePopup=null;

        } else if (id == AppResources.ViewIds.depthAltItem) {
            DepthMeasure dm=new DepthMeasure();
            measureView.addMeasure(dm);
            measurePopup.dismiss();
            measurePopup=null;

        } else if (id == AppResources.ViewIds.referenceLineItem) {
            LineMeasureTool rdpdpw=new LineMeasureTool();
            measureView.addMeasure(rdpdpw);
            measurePopup.dismiss();
            measurePopup=null;

        } else if (id == AppResources.ViewIds.scanMarkerItem) {
            // A scan marker is built only for ScanResult frames, one value per trace sample in
            // order. The menu is closed in every case.
            if (currentFrame.header instanceof ScanResult) {
                HeartRateTool2 rdct=new HeartRateTool2();
                rdct.setViewWidth(rootLayout.getWidth());
                ArrayList<ScanResult.ScanLine> list = ((ScanResult) currentFrame.header).history.getLines();
                for (int i = 0; i < list.size(); i++) {
                    rdct.addValue(list.get(i).getDate());
                }
                measureView.addMeasure(rdct);
            }
            measurePopup.dismiss();
            measurePopup=null;

        } else if (id == AppResources.ViewIds.pwScanItem) {
            if (currentFrame.header instanceof ScanResult) {
                HeartRateTool2 prdct=new HeartRateTool2();
                prdct.setViewWidth(rootLayout.getWidth());
                ArrayList<ScanResult.ScanLine> list = ((ScanResult) currentFrame.header).history.getLines();
                for (int i = 0; i < list.size(); i++) {
                    prdct.addValue(list.get(i).getDate());
                }
                measureView.addMeasure(prdct);
            }
            measurePopup.dismiss();
            measurePopup=null;

        } else if (id == AppResources.ViewIds.curveItem) {
            CurveMeasure cdpc=new CurveMeasure();
            measureView.addMeasure(cdpc);
            measurePopup.dismiss();
            measurePopup=null;

        } else if (id == AppResources.ViewIds.deleteAllItem) {
            measureView.clearMeasures();
            measurePopup.dismiss();
            measurePopup=null;

        } else if (id == AppResources.ViewIds.playButton) {
            if (playing) {
                playing = false;
                playbackTimer.cancel();
                updatePlayButton();
            } else {
                if (cineFrames.size() >= 1) {
                    if (playIndex >= cineFrames.size() - 1) {
                        playIndex = 0;
                    }
                    playing = true;
                    updatePlayButton();
                    int tans = 1000 / computeFrameRate();
                    TimerTask task = new TimerTask() {
                        @Override
                        public void run() {
                            if (getPlayIndex(MainActivity.this) >= getCineFrames(MainActivity.this).size()) {
                                MainActivity.this.playbackTimer.cancel();
                                MainActivity activity = MainActivity.this;
                                activity.playbackTimer = null;
                                activity.playing = false;
                                setPlayIndex(activity, getCineFrames(activity).size() - 1);

                                Message msg = new Message();
                                msg.what = MSG_PLAYBACK_FINISHED;
                                MainActivity.this.handler.sendMessage(msg);
                            } else {
                                Message mes = new Message();
                                Bundle data = new Bundle();
                                data.putInt("image_index", getPlayIndex(MainActivity.this));
                                data.putBoolean("open_audio", true);
                                mes.what = 10001;
                                mes.setData(data);
                                MainActivity.this.handler.sendMessage(mes);
                                MainActivity activity = MainActivity.this;
                                setPlayIndex(activity, getPlayIndex(activity) + 1);
                            }
                        }
                    };
                    playbackTimer = new Timer();
                    playbackTimer.schedule(task, 20, tans);
                }
            }
        } else if (id == AppResources.ViewIds.textButton) {
            TextAnnotation analal=new TextAnnotation();
            // marks go to the viewer shown now, as the measure menu's tools do
            measureView = BaseImageView2.getCurrent();
            measureView.addMeasure(analal);
        } else if (id == AppResources.ViewIds.arrowButton) {
            ArrowLine arl = new ArrowLine();
            measureView = BaseImageView2.getCurrent();
            measureView.addMeasure(arl);
        } else if (id == AppResources.ViewIds.measureButton) {
            showMeasureMenu();
        } else if (id == AppResources.ViewIds.settingsButton) {
            settingsView = View.inflate(this, AppResources.LayoutIds.settingsPopup, null);
            settingsPopup = new PopupWindow(settingsView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            settingsPopup.showAtLocation(rootLayout, Gravity.CENTER, 0, 0);

            settingsView.findViewById(AppResources.ViewIds.settingsCloseButton).setOnClickListener(this);

            settingsView.findViewById(AppResources.ViewIds.channelApplyButton).setOnClickListener(this);
            LoopView loopView = (LoopView)settingsView.findViewById(AppResources.ViewIds.channelPicker);
            cineCountText = (TextView) settingsView.findViewById(AppResources.ViewIds.cineCountText);
            settingsView.findViewById(AppResources.ViewIds.cineCountUpButton).setOnClickListener(this);
            settingsView.findViewById(AppResources.ViewIds.cineCountDownButton).setOnClickListener(this);
            cineCountText.setText(AppConfig.cineLoopCount + "");

            Switch switc1 = (Switch) settingsView.findViewById(AppResources.ViewIds.showInfoSwitch);
            boolean value = PreferenceStore.getInstance(null).getBoolean("SHOW_INFORMATION",true);
            switc1.setChecked(value);
            switc1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(isChecked){
                        getInformationView(MainActivity.this).setVisibility(View.VISIBLE);
                    }else{
                        getInformationView(MainActivity.this).setVisibility(View.GONE);
                    }
                    PreferenceStore.getInstance(null).putBoolean("SHOW_INFORMATION",isChecked);
                }
            });


            Switch switc2 = (Switch) settingsView.findViewById(AppResources.ViewIds.initialRrSwitch);
            switc2.setChecked(BaseImageView2.isInitialRr());
            switc2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    BaseImageView2.setInitialRr(isChecked);
                    PreferenceStore.getInstance(null).putBoolean("INITIAL_RR",isChecked);
                }
            });
            Switch switc3 = (Switch) settingsView.findViewById(AppResources.ViewIds.overlaySwitch);
            switc3.setChecked(AppSettings.isOverlayEnabled());
            switc3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    AppSettings.setOverlayEnabled(isChecked);
                }
            });
            Switch switc4 = (Switch) settingsView.findViewById(AppResources.ViewIds.soundSwitch);
            if(AppConfig.hasSoundOption()){
                switc4.setVisibility(View.VISIBLE);
            }else{
                switc4.setVisibility(View.GONE);
            }
            switc4.setChecked(AppConfig.isSoundEnabled());
            switc4.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    AppConfig.setSoundEnabled(isChecked);
                }
            });

            TextView tt2 = (TextView) settingsView.findViewById(AppResources.ViewIds.resetSettingsButton);
            tt2.setOnClickListener(this);
            LinearLayout layout = (LinearLayout) settingsView.findViewById(AppResources.ViewIds.needleLayout);
            if(AppConfig.getProbeModel().startsWith("SL-5P") || AppConfig.getProbeModel().startsWith("SL-6P")){
                layout.setVisibility(View.VISIBLE);
            }else{
                layout.setVisibility(View.GONE);
            }

            Switch switc5 = (Switch) settingsView.findViewById(AppResources.ViewIds.needleSwitch);
            switc5.setChecked(AppSettings.isNeedleEnabled());
            switc5.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    AppSettings.setNeedleEnabled(isChecked);
                    Needle.F(null);
                    if(AppSettings.isNeedleEnabled()){
                        getNeedleView(MainActivity.this).setVisibility(View.VISIBLE);
                    }else{
                        getNeedleView(MainActivity.this).setVisibility(View.GONE);
                    }
                }
            });

            settingsView.findViewById(AppResources.ViewIds.adminButton).setOnClickListener(this);
            settingsView.findViewById(AppResources.ViewIds.dicomSettingsButton).setOnClickListener(this);

            normalSettingsLayout = (LinearLayout) settingsView.findViewById(AppResources.ViewIds.normalSettingsLayout);
            adminSettingsLayout = (LinearLayout) settingsView.findViewById(AppResources.ViewIds.adminSettingsLayout);
            if (deviceConnected) {

                int channel = AppConfig.getWifiChannel();

                List<String> datalist = new ArrayList<>();

                boolean is5G = AppConfig.supports5G();
                if (AppConfig.supportsChannel36()) {
                    datalist.add(new String("5G CHANNEL 36"));
                }
                if (is5G) {
                    datalist.add(new String("5G CHANNEL 40"));
                    datalist.add(new String("5G CHANNEL 44"));
                    datalist.add(new String("5G CHANNEL 48"));
                    datalist.add(new String("5G CHANNEL 149"));
                    datalist.add(new String("5G CHANNEL 153"));
                    datalist.add(new String("5G CHANNEL 157"));
                    datalist.add(new String("5G CHANNEL 161"));
                    datalist.add(new String("5G CHANNEL 165"));
                }
                for (int i = 1; i <= 13; i++) {
                    datalist.add(new String("2.4G CHANNEL " + i));
                }
                if (is5G) {
                    // turn the channel number into its 1-based list position
                    for (int i = 0; i < datalist.size(); i++) {
                        String tmp = datalist.get(i);
                        String s = tmp.substring(tmp.lastIndexOf(" ") + 1);
                        if (s.equals(channel + "")) {
                            channel = i + 1;
                            break;
                        }
                    }
                }

                loopView.setListener(new LoopListener() {
                    @Override
                    public void onItemSelected(int index) {
                        String tmp = datalist.get(index);
                        String s = tmp.substring(tmp.indexOf("CHANNEL ") + 8);
                        setSelectedChannel(MainActivity.this, Integer.parseInt(s));
                    }
                });
                loopView.setItems(datalist);
                loopView.setTextSize(18F);
                loopView.refresh();

                loopView.setChannelMode(is5G, channel);
                loopView.setInitPosition(channel - 1);
            }

        } else if (id == AppResources.ViewIds.page_icon) {
            // The settings icon opens the settings screen, which gives back the channel picked.
            Intent settingIntent = new Intent(this, SettingActivity.class);
            settingIntent.putExtra("channel", AppConfig.getWifiChannel());
            settingIntent.putExtra("is5g", AppConfig.supports5G());
            settingIntent.putExtra("needle_enable", AppConfig.getProbeModel().startsWith("SL-5P") || AppConfig.getProbeModel().startsWith("SL-6P"));
            startActivityForResult(settingIntent, SettingActivity.REQUEST_CODE);

        } else if (id == AppResources.ViewIds.resetSettingsButton) {
            settingsPopup.dismiss();
            settingsPopup = null;
            View v1 = View.inflate(this, AppResources.LayoutIds.resetConfirmDialog, null);
            resetPopup = new PopupWindow(v1, (int) (MyApplication.getDensity() * 300F), ViewGroup.LayoutParams.WRAP_CONTENT, true);
            resetPopup.showAtLocation(rootLayout, Gravity.CENTER, 0, 0);

            v1.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    PopupWindow window = MainActivity.this.resetPopup;
                    if (window != null && window.isShowing()) {
                        MainActivity.this.resetPopup.dismiss();
                        MainActivity.this.resetPopup = null;
                    }
                    return false;
                }
            });
            TextView p5 = (TextView) v1.findViewById(AppResources.ViewIds.resetConfirmButton);
            p5.setOnClickListener(this);

            TextView cancel = (TextView) v1.findViewById(AppResources.ViewIds.resetCancelButton);
            cancel.setOnClickListener(this);

        } else if (id == AppResources.ViewIds.resetConfirmButton) {
            SettingsStore.getInstance(null).reset();
            if (resetPopup != null && resetPopup.isShowing()) {
                resetPopup.dismiss();
                resetPopup = null;
            }
        } else if (id == AppResources.ViewIds.resetCancelButton) {
            if (resetPopup != null && resetPopup.isShowing()) {
                resetPopup.dismiss();
                resetPopup = null;
            }
        } else if (id == AppResources.ViewIds.settingsCloseButton) {
            if (settingsPopup != null) {
                settingsPopup.dismiss();
                settingsPopup = null;
            }
        } else if (id == AppResources.ViewIds.adminButton) {
            View v1 = View.inflate(this, AppResources.LayoutIds.passwordDialog, null);
            passwordPopup = new PopupWindow(v1, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            passwordPopup.showAtLocation(rootLayout, Gravity.CENTER, 0, 0);
            passwordInput = (EditText) v1.findViewById(AppResources.ViewIds.passwordInput);
            v1.findViewById(AppResources.ViewIds.passwordCancelButton).setOnClickListener(this);
            v1.findViewById(AppResources.ViewIds.passwordOkButton).setOnClickListener(this);
        } else if (id == AppResources.ViewIds.passwordOkButton) {

            if (passwordInput.getText().toString().equals("ADMIN_PASSWORD_PLACEHOLDER")) {
                adminSettingsLayout.setVisibility(View.VISIBLE);
                normalSettingsLayout.setVisibility(View.GONE);
                if (passwordPopup != null) {
                    passwordPopup.dismiss();
                    passwordPopup = null;
                }
            } else {
                Toast.makeText(this, getResources().getString(AppResources.StringIds.wrongPassword), Toast.LENGTH_SHORT).show();
            }

        } else if (id == AppResources.ViewIds.passwordCancelButton) {
            if (passwordPopup != null) {
                passwordPopup.dismiss();
                passwordPopup = null;
            }
        } else if (id == AppResources.ViewIds.dicomSettingsButton) {
            if (settingsPopup != null) {
                settingsPopup.dismiss();
                settingsPopup = null;
            }
            dicomSettingsView = View.inflate(this, AppResources.LayoutIds.dicomSettingsDialog, null);
            dicomSettingsPopup = new PopupWindow(dicomSettingsView, (int) (MyApplication.getDensity() * 300F), ViewGroup.LayoutParams.WRAP_CONTENT, true);
            dicomSettingsPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            dicomSettingsPopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
            dicomSettingsPopup.setTouchable(true);
            dicomSettingsPopup.setBackgroundDrawable(new BitmapDrawable());
            dicomSettingsPopup.setOutsideTouchable(true);
            // touches outside the dialog only hide the keyboard
            dicomSettingsPopup.setTouchInterceptor(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    int[] location = new int[2];
                    getDicomSettingsView(MainActivity.this).getLocationInWindow(location);
                    if (event.getX() < location[0]
                            || event.getX() > location[0] + getDicomSettingsView(MainActivity.this).getWidth()
                            || event.getY() < location[1]
                            || event.getY() > location[1] + getDicomSettingsView(MainActivity.this).getHeight()) {
                        if (PermissionUtil.isKeyboardShown(MainActivity.this, getDicomSettingsView(MainActivity.this))) {
                            PermissionUtil.hideKeyboard(getLocalAeTitleInput(MainActivity.this), MainActivity.this);
                        }
                        return true;
                    }
                    return false;
                }
            });
            dicomSettingsPopup.showAtLocation(rootLayout, Gravity.CENTER, 0, 0);
            dicomSettingsPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    DicomConfig.setLocalAeTitle(getLocalAeTitleInput(MainActivity.this).getText().toString());
                    DicomConfig.setLocalPort(getLocalPortInput(MainActivity.this).getText().toString());
                    DicomConfig.setLocalStation(getLocalStationInput(MainActivity.this).getText().toString());
                    DicomConfig.setLocalHost(getLocalHostInput(MainActivity.this).getText().toString());
                    DicomConfig.setStoreAeTitle(getStoreAeTitleInput(MainActivity.this).getText().toString());
                    DicomConfig.setStoreHost(getStoreHostInput(MainActivity.this).getText().toString());
                    DicomConfig.setStorePort(getStorePortInput(MainActivity.this).getText().toString());

                    DicomConfig.setWorklistAeTitle(getWorklistAeTitleInput(MainActivity.this).getText().toString());
                    DicomConfig.setWorklistHost(getWorklistHostInput(MainActivity.this).getText().toString());
                    DicomConfig.setWorklistPort(getWorklistPortInput(MainActivity.this).getText().toString());
                }
            });

            dicomSettingsView.findViewById(AppResources.ViewIds.dicomCloseButton).setOnClickListener(this);

            localTabText = (TextView) dicomSettingsView.findViewById(AppResources.ViewIds.localTab);
            localTabText.setOnClickListener(this);
            storeTabText = (TextView) dicomSettingsView.findViewById(AppResources.ViewIds.storeTab);
            storeTabText.setOnClickListener(this);
            worklistTabText = (TextView) dicomSettingsView.findViewById(AppResources.ViewIds.worklistTab);
            worklistTabText.setOnClickListener(this);

            localTabLayout = (LinearLayout) dicomSettingsView.findViewById(AppResources.ViewIds.localTabLayout);
            storeTabLayout = (LinearLayout) dicomSettingsView.findViewById(AppResources.ViewIds.storeTabLayout);
            worklistTabLayout = (LinearLayout) dicomSettingsView.findViewById(AppResources.ViewIds.worklistTabLayout);

            localAeTitleInput = (EditText) dicomSettingsView.findViewById(AppResources.ViewIds.localAeTitleInput);
            localPortInput = (EditText) dicomSettingsView.findViewById(AppResources.ViewIds.localPortInput);
            localHostInput = (EditText) dicomSettingsView.findViewById(AppResources.ViewIds.localHostInput);
            localStationInput = (EditText) dicomSettingsView.findViewById(AppResources.ViewIds.localStationInput);

            localAeTitleInput.setText(DicomConfig.getLocalAeTitle());
            localPortInput.setText(DicomConfig.getLocalPort());
            localHostInput.setText(DicomConfig.getLocalHost());
            localStationInput.setText(DicomConfig.getLocalStation());

            storeAeTitleInput = (EditText) dicomSettingsView.findViewById(AppResources.ViewIds.storeAeTitleInput);
            storeHostInput = (EditText) dicomSettingsView.findViewById(AppResources.ViewIds.storeHostInput);
            storeHostInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {

                    // flag an invalid address for two seconds
                    if (!hasFocus) {
                        if (!StringChecks.isValidAddress(getStoreHostInput(MainActivity.this).getText().toString())) {
                            getStoreHostInput(MainActivity.this).setBackgroundResource(AppResources.DrawableIds.inputError);
                            MainActivity.this.handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    getStoreHostInput(MainActivity.this).setBackgroundResource(AppResources.DrawableIds.inputNormal);
                                }
                            }, 2000);
                        }
                    }
                }
            });

            storePortInput = (EditText) dicomSettingsView.findViewById(AppResources.ViewIds.storePortInput);
            storeAeTitleInput.setText(DicomConfig.getStoreAeTitle());
            storeHostInput.setText(DicomConfig.getStoreHost());
            storePortInput.setText(DicomConfig.getStorePort());
            Switch dcm2 = (Switch) dicomSettingsView.findViewById(AppResources.ViewIds.markSentSwitch);
            dcm2.setChecked(DicomConfig.isMarkSent());
            dcm2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    DicomConfig.setMarkSent(isChecked);
                }
            });
            worklistAeTitleInput = (EditText) dicomSettingsView.findViewById(AppResources.ViewIds.worklistAeTitleInput);
            worklistHostInput = (EditText) dicomSettingsView.findViewById(AppResources.ViewIds.worklistHostInput);
            worklistPortInput = (EditText) dicomSettingsView.findViewById(AppResources.ViewIds.worklistPortInput);
            worklistAeTitleInput.setText(DicomConfig.getWorklistAeTitle());
            worklistHostInput.setText(DicomConfig.getWorklistHost());
            worklistHostInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {

                    // flag an invalid address for two seconds
                    if (!hasFocus) {
                        if (!StringChecks.isValidAddress(getWorklistHostInput(MainActivity.this).getText().toString())) {
                            getWorklistHostInput(MainActivity.this).setBackgroundResource(AppResources.DrawableIds.inputError);
                            MainActivity.this.handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    getWorklistHostInput(MainActivity.this).setBackgroundResource(AppResources.DrawableIds.inputNormal);
                                }
                            }, 2000);

                        }
                    }
                }
            });
            worklistPortInput.setText(DicomConfig.getWorklistPort());
            dicomSettingsView.findViewById(AppResources.ViewIds.storeTestButton).setOnClickListener(this);
            dicomSettingsView.findViewById(AppResources.ViewIds.worklistTestButton).setOnClickListener(this);

        } else if (id == AppResources.ViewIds.localTab) {
            localTabLayout.setVisibility(View.VISIBLE);
            storeTabLayout.setVisibility(View.GONE);
            worklistTabLayout.setVisibility(View.GONE);

            localTabText.setBackgroundResource(AppResources.ColorIds.tabBackground);
            storeTabText.setBackground(null);
            worklistTabText.setBackground(null);

            localTabText.setTextColor(getResources().getColor(AppResources.ColorIds.tabSelectedText));
            storeTabText.setTextColor(getResources().getColor(AppResources.ColorIds.tabBackground));
            worklistTabText.setTextColor(getResources().getColor(AppResources.ColorIds.tabBackground));

        } else if (id == AppResources.ViewIds.storeTab) {

            localTabLayout.setVisibility(View.GONE);
            storeTabLayout.setVisibility(View.VISIBLE);
            worklistTabLayout.setVisibility(View.GONE);

            localTabText.setBackground(null);
            storeTabText.setBackgroundResource(AppResources.ColorIds.tabBackground);
            worklistTabText.setBackground(null);

            localTabText.setTextColor(getResources().getColor(AppResources.ColorIds.tabBackground));
            storeTabText.setTextColor(getResources().getColor(AppResources.ColorIds.tabSelectedText));
            worklistTabText.setTextColor(getResources().getColor(AppResources.ColorIds.tabBackground));

        } else if (id == AppResources.ViewIds.worklistTab) {

            localTabLayout.setVisibility(View.GONE);
            storeTabLayout.setVisibility(View.GONE);
            worklistTabLayout.setVisibility(View.VISIBLE);

            localTabText.setBackground(null);
            storeTabText.setBackground(null);
            worklistTabText.setBackgroundResource(AppResources.ColorIds.tabBackground);

            localTabText.setTextColor(getResources().getColor(AppResources.ColorIds.tabBackground));
            storeTabText.setTextColor(getResources().getColor(AppResources.ColorIds.tabBackground));
            worklistTabText.setTextColor(getResources().getColor(AppResources.ColorIds.tabSelectedText));


        } else if (id == AppResources.ViewIds.dicomCloseButton) {
            if (dicomSettingsPopup != null) {
                dicomSettingsPopup.dismiss();
                dicomSettingsPopup = null;
            }
        } else if (id == AppResources.ViewIds.storeTestButton || id == AppResources.ViewIds.worklistTestButton) {
            // Each Test button C-ECHOes its own server with the AE titles, host and port the
            // dialog holds, off the UI thread. The result is a toast, which shows over the open
            // dialog (MSG_CONNECT_RESULT's handler reloads the worklist dialog's list).
            boolean store = id == AppResources.ViewIds.storeTestButton;
            final String host = (store ? storeHostInput : worklistHostInput).getText().toString();
            final String portText = (store ? storePortInput : worklistPortInput).getText().toString();
            final String calledAet = (store ? storeAeTitleInput : worklistAeTitleInput).getText().toString();
            final String callingAet = localAeTitleInput.getText().toString();
            new Thread() {
                @Override
                public void run() {
                    int port = 0;
                    try {
                        port = Integer.parseInt(portText);
                    } catch (Exception e) {
                    }
                    boolean connected = DicomConfig.verifyConnection(MainActivity.this, host, port, calledAet, callingAet, "");
                    runOnUiThread(() -> Toast.makeText(MainActivity.this,
                            connected ? R.string.connect_success : R.string.connect_failed, Toast.LENGTH_LONG).show());
                }
            }.start();
        } else if (id == AppResources.ViewIds.cineCountUpButton) {

            if (AppConfig.cineLoopCount == 100) {
                AppConfig.cineLoopCount = 200;
            } else if (AppConfig.cineLoopCount == 200) {
                AppConfig.cineLoopCount = 500;
            } else if (AppConfig.cineLoopCount == 500) {
                AppConfig.cineLoopCount = 1000;
            }
            AppConfig.frequency = AppConfig.maxCacheSize = AppConfig.maxFrames = AppConfig.cineLoopCount;
            PreferenceStore.getInstance(null).putInt("cine_loop_count",AppConfig.cineLoopCount);
            cineCountText.setText(AppConfig.cineLoopCount + "");

        } else if (id == AppResources.ViewIds.cineCountDownButton) {

            if (AppConfig.cineLoopCount == 1000) {
                AppConfig.cineLoopCount = 500;
            } else if (AppConfig.cineLoopCount == 500) {
                AppConfig.cineLoopCount = 200;
            } else if (AppConfig.cineLoopCount == 200) {
                AppConfig.cineLoopCount = 100;
            }
            AppConfig.frequency = AppConfig.maxCacheSize = AppConfig.maxFrames = AppConfig.cineLoopCount;
            PreferenceStore.getInstance(null).putInt("cine_loop_count",AppConfig.cineLoopCount);
            cineCountText.setText(AppConfig.cineLoopCount + "");

        } else if (id == AppResources.ViewIds.channelApplyButton) {
            Toast toast = null;
            if (deviceConnected) {
                if (AppConfig.getWifiChannel() == selectedChannel ) {
                    toast = Toast.makeText(this, getString(AppResources.StringIds.channelUnchanged), Toast.LENGTH_LONG);
                } else {
                    toast = Toast.makeText(this, getString(AppResources.StringIds.channelChanged), Toast.LENGTH_LONG);
                    AppConfig.setWifiChannel(selectedChannel);
                }
            } else {
                toast = Toast.makeText(this, getString(AppResources.StringIds.deviceNotConnected), Toast.LENGTH_LONG);
            }

            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();

            if (settingsPopup != null) {
                settingsPopup.dismiss();
                settingsPopup = null;
            }
        } else if (id == AppResources.ViewIds.dataButton) {
            Intent dataIntent = new Intent(this, DataActivity.class);
            startActivity(dataIntent);

        } else if (id == AppResources.ViewIds.patientButton) {

            Intent intent = new Intent(this, PatientActivity.class);
            intent.putExtra("Patient", currentPatient);
            startActivityForResult(intent, REQUEST_PATIENT);

        } else if (id == AppResources.ViewIds.reportButton) {

            Intent timingIntent = new Intent(this, ReportActivity.class);
            startActivity(timingIntent);

        } else if (id == AppResources.ViewIds.worklistButton) {
            worklistView = View.inflate(this, AppResources.LayoutIds.worklistDialog, null);
            int width = (int) (MyApplication.getDensity() * 350F);
            worklistPopup = new PopupWindow(worklistView, width, ViewGroup.LayoutParams.WRAP_CONTENT, true);

            worklistPopup.setTouchable(true);

            worklistPopup.setBackgroundDrawable(new BitmapDrawable());

            worklistPopup.setOutsideTouchable(true);

            // touches outside the dialog only hide the keyboard
            worklistPopup.setTouchInterceptor(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    int[] location = new int[2];
                    getWorklistView(MainActivity.this).getLocationInWindow(location);
                    if (event.getX() < location[0]
                            || event.getX() > location[0] + getWorklistView(MainActivity.this).getWidth()
                            || event.getY() < location[1]
                            || event.getY() > location[1] + getWorklistView(MainActivity.this).getHeight()) {
                        if (PermissionUtil.isKeyboardShown(MainActivity.this, getWorklistView(MainActivity.this))) {
                            PermissionUtil.hideKeyboard(getFilterIdInput(MainActivity.this), MainActivity.this);
                        }
                        return true;
                    }
                    return false;
                }
            });

            worklistPopup.showAtLocation(rootLayout, Gravity.CENTER, 0, 0);
            ListView list = (ListView) worklistView.findViewById(AppResources.ViewIds.worklistList);

            TextView leave = (TextView) worklistView.findViewById(AppResources.ViewIds.worklistCloseButton);
            leave.setOnClickListener(this);

            worklistButtonLayout = (LinearLayout) worklistView.findViewById(AppResources.ViewIds.worklistButtonLayout);


            dateLabel = (TextView) worklistView.findViewById(AppResources.ViewIds.dateLabel);
            modalityLabel = (TextView) worklistView.findViewById(AppResources.ViewIds.modalityLabel);

            filterIdInput = (EditText) worklistView.findViewById(AppResources.ViewIds.filterIdInput);
            filterNameInput = (EditText) worklistView.findViewById(AppResources.ViewIds.filterNameInput);
            filterDateInput = (EditText) worklistView.findViewById(AppResources.ViewIds.filterDateInput);
            filterModalityInput = (EditText) worklistView.findViewById(AppResources.ViewIds.filterModalityInput);
            filterAccessionInput = (EditText) worklistView.findViewById(AppResources.ViewIds.filterAccessionInput);
            // the four search fields a send result reloads the local files with
            idEdit = filterIdInput;
            nameEdit = filterNameInput;
            accessionField = filterAccessionInput;
            patientSexInput = filterDateInput;

            filterIdInput.setText(DicomConfig.getWorklistFilterId());
            filterNameInput.setText(DicomConfig.getWorklistFilterName());
            filterDateInput.setText(DicomConfig.getWorklistFilterDate());
            filterModalityInput.setText(DicomConfig.getWorklistFilterModality());
            filterAccessionInput.setText(DicomConfig.getWorklistFilterAccession());

            final TextView pat = (TextView) worklistView.findViewById(AppResources.ViewIds.localSearchButton);
            pat.setOnClickListener(this);
            final TextView hos = (TextView) worklistView.findViewById(AppResources.ViewIds.sendButton);
            hos.setOnClickListener(this);

            final TextView search = (TextView) worklistView.findViewById(AppResources.ViewIds.worklistSearchButton);
            search.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    getWorklistEntries(MainActivity.this).clear();

                    String patientId = getFilterIdInput(MainActivity.this).getText().toString();
                    String patientName = getFilterNameInput(MainActivity.this).getText().toString();
                    String date = getFilterDateInput(MainActivity.this).getText().toString();
                    String modality = getFilterModalityInput(MainActivity.this).getText().toString();
                    String accession = getFilterAccessionInput(MainActivity.this).getText().toString();

                    if(DicomConfig.queryHost.isEmpty()){
                        AppCompatActivity activity = MainActivity.this;
                        Toast.makeText(activity, activity.getResources().getString(AppResources.StringIds.serverNotSet), Toast.LENGTH_LONG).show();
                        return;
                    }
                    setProgressView(MainActivity.this, View.inflate(MainActivity.this, AppResources.LayoutIds.progressDialog, null));
                    int timeout = 0;
                    setProgressPopup(MainActivity.this, new PopupWindow(getProgressView(MainActivity.this), ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false));
                    getProgressPopup(MainActivity.this).showAtLocation(getRootLayout(MainActivity.this), Gravity.CENTER, 0, 0);

                    try {
                        timeout = Integer.parseInt(DicomConfig.queryPort);
                    } catch (Exception e) {

                    }
                    final int port = timeout;
                    new Thread(){
                        @Override
                        public void run(){
                            super.run();
                            setPingInProgress(MainActivity.this, true);
                            PingRunner.PingResult pr = PingRunner.ping(DicomConfig.queryHost);
                            boolean unreachable = pr.exitCode != 0 && (pr.output.isEmpty() || pr.output.indexOf("100% packet loss") != -1);
                            setPingInProgress(MainActivity.this, false);
                            if(unreachable) {
                                Message msg2 = new Message();
                                msg2.what = MSG_PING_FAILED;
                                msg2.obj = pr;
                                MainActivity.this.handler.sendMessage(msg2);
                                return;
                            }

                            DicomConfig.queryWorklist(MainActivity.this, DicomConfig.queryHost, port, DicomConfig.queryAeTitle, DicomConfig.getLocalAeTitle(), patientId, patientName, date, modality, accession, new DicomReceiveCallback());
                        }
                    }.start();
                }
            });

            final TextView ok = (TextView) worklistView.findViewById(AppResources.ViewIds.worklistOkButton);
            ok.setOnClickListener(this);

            final TextView worklistTab = (TextView) worklistView.findViewById(AppResources.ViewIds.worklistTab);
            final TextView localTab = (TextView) worklistView.findViewById(AppResources.ViewIds.localFilesTab);

            worklistTab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    setWorklistMode(MainActivity.this, true);
                    worklistTab.setBackgroundResource(AppResources.DrawableIds.tabSelected);
                    localTab.setBackground(null);

                    pat.setVisibility(View.GONE);
                    hos.setVisibility(View.GONE);
                    search.setVisibility(View.VISIBLE);
                    ok.setVisibility(View.VISIBLE);

                    DicomConfig.setStudyFilterDate(getFilterDateInput(MainActivity.this).getText().toString());
                    DicomConfig.setStudyFilterName(getFilterNameInput(MainActivity.this).getText().toString());
                    DicomConfig.setStudyFilterId(getFilterIdInput(MainActivity.this).getText().toString());
                    DicomConfig.setStudyFilterAccession(getFilterAccessionInput(MainActivity.this).getText().toString());

                    getDateLabel(MainActivity.this).setText("Date Scheduled");

                    getModalityLabel(MainActivity.this).setVisibility(View.VISIBLE);
                    getModalityRow(MainActivity.this).setVisibility(View.VISIBLE);

                    getFilterDateInput(MainActivity.this).setText(DicomConfig.getWorklistFilterDate());
                    getFilterModalityInput(MainActivity.this).setText(DicomConfig.getWorklistFilterModality());
                    getFilterNameInput(MainActivity.this).setText(DicomConfig.getWorklistFilterName());
                    getFilterIdInput(MainActivity.this).setText(DicomConfig.getWorklistFilterId());
                    getFilterAccessionInput(MainActivity.this).setText(DicomConfig.getWorklistFilterAccession());

                    for (int i = 0; i < getWorklistEntries(MainActivity.this).size(); i++) {
                        getWorklistEntries(MainActivity.this).get(i).selected = false;
                    }

                    list.setAdapter(getWorklistAdapter(MainActivity.this));
                    getWorklistAdapter(MainActivity.this).notifyDataSetChanged();
                }
            });

            localTab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    setWorklistMode(MainActivity.this, false);
                    worklistTab.setBackground(null);
                    localTab.setBackgroundResource(AppResources.DrawableIds.tabSelected);

                    pat.setVisibility(View.VISIBLE);
                    hos.setVisibility(View.VISIBLE);
                    search.setVisibility(View.GONE);
                    ok.setVisibility(View.GONE);

                    DicomConfig.setWorklistFilterDate(getFilterDateInput(MainActivity.this).getText().toString());
                    DicomConfig.setWorklistFilterModality(getFilterModalityInput(MainActivity.this).getText().toString());
                    DicomConfig.setWorklistFilterName(getFilterNameInput(MainActivity.this).getText().toString());
                    DicomConfig.setWorklistFilterId(getFilterIdInput(MainActivity.this).getText().toString());
                    DicomConfig.setWorklistFilterAccession(getFilterAccessionInput(MainActivity.this).getText().toString());

                    getDateLabel(MainActivity.this).setText("Study Date");

                    getModalityLabel(MainActivity.this).setVisibility(View.INVISIBLE);
                    getModalityRow(MainActivity.this).setVisibility(View.INVISIBLE);

                    getFilterDateInput(MainActivity.this).setText(DicomConfig.getStudyFilterDate());
                    getFilterNameInput(MainActivity.this).setText(DicomConfig.getStudyFilterName());
                    getFilterIdInput(MainActivity.this).setText(DicomConfig.getStudyFilterId());
                    getFilterAccessionInput(MainActivity.this).setText(DicomConfig.getStudyFilterAccession());

                    loadLocalStudies(MainActivity.this, getFilterDateInput(MainActivity.this).getText().toString(), getFilterNameInput(MainActivity.this).getText().toString(),
                            getFilterIdInput(MainActivity.this).getText().toString(),
                            getFilterAccessionInput(MainActivity.this).getText().toString());

                    list.setAdapter(getLocalFileAdapter(MainActivity.this));
                    getLocalFileAdapter(MainActivity.this).notifyDataSetChanged();

                }
            });

            localFileAdapter = new GenericAdapter<PathItem>(this) {
                @Override
                public void bindView(SparseViewHolder viewHolder, PathItem item) {

                    if (item.path != null) {
                        String text = item.path.substring(item.path.lastIndexOf("/") + 1);
                        viewHolder.setText(AppResources.ViewIds.itemTitle, text);
                        viewHolder.setText(AppResources.ViewIds.itemSubtitle, "");
                    }
                    if (item.selected) {
                        viewHolder.getView(AppResources.ViewIds.itemCheck).setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.getView(AppResources.ViewIds.itemCheck).setVisibility(View.INVISIBLE);
                    }
                }
            };

            localFileAdapter.setItems(localFiles);
            // the list of the local files under the names the search and the send result refresh
            fileAdapter2 = pathAdapter = localFileAdapter;

            worklistAdapter = new GenericAdapter<DicomEntry>(this) {
                @Override
                public void bindView(SparseViewHolder viewHolder, DicomEntry item) {

                    if (item != null && item.attributes != null) {

                        Attributes d = item.attributes;
                        Sequence scheduledSequence = d.getSequence(Tag.ScheduledProcedureStepSequence);
                        String date = scheduledSequence.get(0).getString(Tag.ScheduledProcedureStepStartDate);
                        String patientId = d.getString(Tag.PatientID);
                        String patientName = d.getString(Tag.PatientName);
                        String physician = scheduledSequence.get(0).getString(Tag.ScheduledPerformingPhysicianName);

                        viewHolder.setText(AppResources.ViewIds.itemTitle, date + "_" + patientId + "_" + patientName + "_" + physician);
                    }
                    if (item != null && item.selected) {
                        viewHolder.getView(AppResources.ViewIds.itemCheck).setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.getView(AppResources.ViewIds.itemCheck).setVisibility(View.INVISIBLE);
                    }
                }
            };

            worklistAdapter.setItems(worklistEntries);
            this.worklistMode = true;
            list.setAdapter(worklistAdapter);
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
                    if (isWorklistMode(MainActivity.this)) {
                        if (position > getWorklistEntries(MainActivity.this).size()) {
                            return;
                        }
                        // a second tap on the same row within 500 ms opens the entry
                        if (getSelectedIndex(MainActivity.this) == position && System.currentTimeMillis() - getLastClickTime(MainActivity.this) < 500) {
                            openEntryDialog(MainActivity.this, getWorklistEntries(MainActivity.this).get(position));
                        } else {
                            setSelectedIndex(MainActivity.this, position);
                            getWorklistEntries(MainActivity.this).get(position).selected = !getWorklistEntries(MainActivity.this).get(position).selected;
                            if (getWorklistEntries(MainActivity.this).get(position).attributes != null) {
                                for (int i = 0; i < getWorklistEntries(MainActivity.this).size(); i++) {
                                    if (i != position) {
                                        getWorklistEntries(MainActivity.this).get(i).selected = false;
                                    }
                                }
                            }
                            setLastClickTime(MainActivity.this, System.currentTimeMillis());
                            getWorklistAdapter(MainActivity.this).notifyDataSetChanged();
                        }
                    } else {
                        if (position > getLocalFiles(MainActivity.this).size()) {
                            return;
                        }

                        getLocalFiles(MainActivity.this).get(position).selected = !getLocalFiles(MainActivity.this).get(position).selected;
                        getLocalFileAdapter(MainActivity.this).notifyDataSetChanged();
                    }
                }
            });

            worklistPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    String date = getFilterDateInput(MainActivity.this).getText().toString();
                    String modality = getFilterModalityInput(MainActivity.this).getText().toString();
                    String name = getFilterNameInput(MainActivity.this).getText().toString();
                    String patientId = getFilterIdInput(MainActivity.this).getText().toString();
                    String accession = getFilterAccessionInput(MainActivity.this).getText().toString();

                    if(isWorklistMode(MainActivity.this)) {
                        DicomConfig.setWorklistFilterDate(date);
                        DicomConfig.setWorklistFilterModality(modality);
                        DicomConfig.setWorklistFilterName(name);
                        DicomConfig.setWorklistFilterId(patientId);
                        DicomConfig.setWorklistFilterAccession(accession);
                    }else{
                        DicomConfig.setStudyFilterDate(date);
                        DicomConfig.setStudyFilterName(name);
                        DicomConfig.setStudyFilterId(patientId);
                        DicomConfig.setStudyFilterAccession(accession);
                    }
                    if(getProgressPopup(MainActivity.this) != null) {
                        getProgressPopup(MainActivity.this).dismiss();
                        setProgressPopup(MainActivity.this, null);
                    }
                }
            });
        } else if (id == AppResources.ViewIds.worklistCloseButton) {
            if (worklistPopup != null) {
                worklistPopup.dismiss();
                worklistPopup = null;
            }
        } else if (id == AppResources.ViewIds.localSearchButton) {

            localFiles.clear();
            localFileAdapter.notifyDataSetChanged();

            String date = filterDateInput.getText().toString();
            String name = filterNameInput.getText().toString();

            String patientId = filterIdInput.getText().toString();
            String accession = filterAccessionInput.getText().toString();
            searchLocalStudies(date, name, patientId, accession);

        } else if (id == AppResources.ViewIds.worklistOkButton) {

            if(worklistEntries.size() < 1){
                Toast toast = Toast.makeText(this, getResources().getString(AppResources.StringIds.nothingSelected), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                return;
            }
            for (int i = 0; i < worklistEntries.size(); i++) {
                if (worklistEntries.get(i).selected) {
                    showEntryDialog(worklistEntries.get(i));
                    break;
                } else if (i == worklistEntries.size() - 1) {
                    Toast toast = Toast.makeText(this, getResources().getString(AppResources.StringIds.nothingSelected), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }

        } else if (id == AppResources.ViewIds.sendButton && !pingInProgress && !sendInProgress) {

            final String host = DicomConfig.getStoreHost();
            final String portText = DicomConfig.getStorePort();
            final String aet = DicomConfig.getLocalAeTitle();
            final String storeAet = DicomConfig.getStoreAeTitle();

            if (host.isEmpty() || portText.isEmpty()) {

                if (host.isEmpty()) {
                    Toast.makeText(this, getResources().getString(AppResources.StringIds.serverNotSet), Toast.LENGTH_LONG).show();
                    return;
                }
            }

            progressView = View.inflate(this, AppResources.LayoutIds.progressDialog, null);
            progressPopup = new PopupWindow(progressView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
            progressPopup.showAtLocation(rootLayout, Gravity.CENTER, 0, 0);

            int timeout = 0;

            try {
                timeout = Integer.parseInt(portText);

            } catch (Exception e) {
            }
            sendTotal = 0;
            sendSuccess = 0;
            final int port = timeout;

            new Thread() {
                @Override
                public void run() {
                    super.run();
                    setPingInProgress(MainActivity.this, true);
                    PingRunner.PingResult pr = PingRunner.ping(host);

                    boolean reachable = pr.exitCode == 0 || !pr.output.isEmpty() && pr.output.indexOf("100% packet loss") == -1;
                    setPingInProgress(MainActivity.this, false);
                    if (!reachable) {
                        Message msg2 = new Message();
                        msg2.what = MSG_PING_FAILED;
                        msg2.obj = pr;
                        MainActivity.this.handler.sendMessage(msg2);
                        return;
                    }
                    setSendInProgress(MainActivity.this, true);

                    for (int i = 0; i < getLocalFiles(MainActivity.this).size(); i++) {
                        PathItem pi = getLocalFiles(MainActivity.this).get(i);
                        if (!pi.selected) continue;
                        setSendTotal(MainActivity.this, getSendTotal(MainActivity.this) + 1);
                        String siuid = pi.path;
                        siuid = siuid.substring(siuid.lastIndexOf("/") + 1);
                        if (DicomConfig.sendFile(MainActivity.this, host, port, storeAet, aet, siuid)) {
                            if (DicomConfig.isMarkSent()) {
                                DcmRegistry.getInstance(null).add(siuid);
                            }
                            setSendSuccess(MainActivity.this, getSendSuccess(MainActivity.this) + 1);
                        }
                    }

                    ConnectResult cr = new ConnectResult();
                    cr.total = getSendTotal(MainActivity.this);
                    cr.succeeded = getSendSuccess(MainActivity.this);
                    cr.failed = getSendTotal(MainActivity.this) - getSendSuccess(MainActivity.this);

                    Message msg = new Message();
                    msg.what = MSG_SEND_RESULT;
                    msg.obj = cr;
                    MainActivity.this.handler.sendMessage(msg);
                }
            }.start();
        }
    }

    public View popupContentView;
    public ImageView ivBattery;
    public ImageView ivCapture;
    public LinearLayout llToolbar;
    public ImageView ivFreeze;
    public ImageView ivRecord;
    public LinearLayout llBottomBar;
    public TextView tvDepth;
    public TextView tvGain;
    public TextView tvFrequency;
    public AppCompatButton btnConnect;
    public boolean colorDataPending;
    public TextView tvStatus;
    public ImageView ivWifi;
    public ImageView ivMeasure;
    public ImageView ivMark;
    public ImageView ivZoom;
    public ImageView ivSave;
    public PopupWindow markPopup;
    public ImageView ivGallery;
    public ImageView ivSettings;
    public TextView tvTime;
    public ImageView ivPrinter;
    public LinearLayout controlFrame;
    public TextView tvBattery;
    public TextView tvProbeName;
    public EditText etCustomHeader;
    public TextView tvMode;
    public TextView tvTitle;
    public DeviceListener connectionCallback;
    public PopupWindow presetListPopup;
    public DefaultSensor printSession;
    public boolean viewsReady;
    public ReportBundle currentItem;
    public int frameCounter;
    // 2 while in landscape, 1 otherwise
    public int orientationMode;

    /**
     * Receives frames and connection/scan state changes from the device hub
     * and keeps the screen in step with them.
     */
    public class ConnectionListener extends BaseTask {
        @Override
        public void onDataReceived(Message2 message) {
            super.onDataReceived(message);
            ReportBundle currentReport = new ReportBundle(message);

            if (getPlaylistItems(MainActivity.this).size()>= AppConfig.maxCacheSize) {
                getPlaylistItems(MainActivity.this).remove(0);
            }
            if(message.data.containsKey("color_data")){
                setDisplayMode(MainActivity.this, 0);

                colorDataPending = true;
            }
            int type = 3;
            if(message.data.containsKey("pw_data")||AppConfig.isColorMode()){
                if(message.deviceName.equals("DW-L1")||message.deviceName.equals("DW-L2")){
                    type = 2;
                }else if(message.deviceName.equals("DW-C1")){
                    type = 1;
                }else {
                    type = 3;
                }

                BData bData = (BData)message.data.get("b_data");
                int requestedBoo = bData.boo;
                // Frame is ahead of the allowed level for this probe type: request the update and drop it
                if(requestedBoo> AppConfig.getBooLimit(type)){
                    AppConfig.updateBoo(type);
                    return;
                }
            }

            if(message.data.containsKey("pw_data")){
                PwData pwData = (PwData)(message.data.get("pw_data"));
                DeviceManager.getInstance().setParams(pwData.header);
                if(colorDataPending){
                    // Blank the first 15 PW frames after color data arrived
                    if(getDisplayMode(MainActivity.this) <15){
                        pwData.spectrum = new byte[pwData.spectrum.length];
                        pwData.audioData = new byte[pwData.audioData.length];
                        setDisplayMode(MainActivity.this, getDisplayMode(MainActivity.this)+1);
                    }
                    else {
                        getPlaylistItems(MainActivity.this).clear();
                        DeviceManager.getInstance().reset();
                        colorDataPending = false;
                    }
                }
                byte[] offset = DeviceManager.getInstance().convert(pwData.spectrum);
                currentReport.payload = offset;
            }

            getPlaylistItems(MainActivity.this).add(currentReport);

            setCurrentItem(MainActivity.this,currentReport);
            setPlayIndex(MainActivity.this,getPlaylistItems(MainActivity.this).size()-1);
            getInformationView(MainActivity.this).update(message);
            showEntry(MainActivity.this,currentReport,1,getFrameCount(MainActivity.this)+1,true);
        }

        @Override
        public void onConnectionChanged(boolean connected) {
            super.onConnectionChanged(connected);

            if(!connected)
            {
                WifiSsidMonitor.getInstance(null).setPolling(true);
                DeviceHub.getInstance(null).shutdown();
            }
            else {
                DeviceHub.getInstance(null).setWorkersEnabled(false);

                AppConfig.setRunning(false);
            }
            setPaused(MainActivity.this, connected);
            refreshAll(MainActivity.this);
            if(connected) {

                BaseImageView2.attachControls(getControlFrame(MainActivity.this), LayoutUtil.getLayoutType(MainActivity.this));


                ProbeSettings device = DeviceHub.getInstance(null).getDevice();
                if (device == null) {
                    getTitleText(MainActivity.this).setText("");
                }
                else {
                    // applyScanMode reads and keeps the exam type under the probe's name
                    AppConfig.setProbeName(device.getName());

                    List<String> temp = SettingsStore.getInstance(null).getPresetNames(device.getName());
                    String tempSortStr = SettingsStore.getInstance(null).getCurrentPreset(device.getName());
                    if(temp==null||tempSortStr==null){
                        getSortPopup(MainActivity.this).setEnabled(false);
                        getSortPopup(MainActivity.this).setVisibility(View.INVISIBLE);
                    }
                    else {
                        getFileNames(MainActivity.this).clear();
                        getFileNames(MainActivity.this).addAll(temp);
                        getFileAdapter(MainActivity.this).notifyDataSetChanged();
                        getSortPopup(MainActivity.this).setVisibility(View.VISIBLE);
                        getSortPopup(MainActivity.this).setEnabled(true);
                        String selectedSortStr = getFileAdapter(MainActivity.this).resolveLabel(tempSortStr);
                        getSortPopup(MainActivity.this). setText(selectedSortStr);
                        invokeApplyScanMode(MainActivity.this,tempSortStr);
                    }

                    getTitleText(MainActivity.this).setText(device.prefix);
                    String simplePrefix = device.getName();
                    if(simplePrefix.contains("_PA")){
                        simplePrefix = simplePrefix.substring(0,simplePrefix.indexOf("_PA"));
                    }
                    AppConfig.setProbeName(simplePrefix );
                    if(device.prefix.startsWith("DW-C2")){
                        BaseDevice pTGDevice = (BaseDevice) DeviceHub.getInstance(null).getSession();
                        pTGDevice.setColorEnabled(false);
                        pTGDevice.setDopplerEnabled(false, -1);
                        pTGDevice.setModeIndex(0);
                    }
                }



                if(device instanceof ProbeBase) {
                    getTitleText(MainActivity.this).setEnabled(false);
                }

            }
            else{
                getTitleText(MainActivity.this).setText("");
                getTitleText(MainActivity.this).setEnabled(true);


                setPaused(MainActivity.this, false);
                setBusy(MainActivity.this, false);
                getFileNames(MainActivity.this).clear();
                getFileAdapter(MainActivity.this).notifyDataSetChanged();
                getSortPopup(MainActivity.this).setEnabled(false);
                getSortPopup(MainActivity.this).setVisibility(View.INVISIBLE);
                AppConfig.setProbeName("");
            }
            resetState(MainActivity.this);
        }

        @Override
        public void onScanStateChanged(boolean running) {
            super.onScanStateChanged(running);

            if (isDataFrozen(MainActivity.this)){
                return;
            }

            if(running) {
                setCaptureRunning(true);
                setBannerVisible(false);
                getRightOverlay(MainActivity.this).setVisibility(View.GONE);
                getLeftOverlay(MainActivity.this).setVisibility(View.VISIBLE);

            }
            else {
                setBannerVisible(true);
                getRightOverlay(MainActivity.this).setVisibility(View.VISIBLE);
                getLeftOverlay(MainActivity.this).setVisibility(View.GONE);
            }

            setBusy(MainActivity.this, running);
            if(BaseImageView2.getCurrent()!=null){
                if(running){
                    BaseImageView2.getCurrent().setScanState(1);

                    getPlaylistItems(MainActivity.this).clear();
                    if(BaseImageView2.getCurrent() instanceof BaseImageView){
                        ScanBuffer.getInstance().clear();
                    }
                    if (BaseImageView2.getCurrent() instanceof PwDscorViewer |
                            BaseImageView2.getCurrent() instanceof PwViewer) {
                        DeviceManager.getInstance().reset();
                    }

                    ProbeSettings probe = DeviceHub.getInstance(null).getDevice();
                    if (probe .hasColorFlow()) {

                        BaseDevice pTGDevice = (BaseDevice) DeviceHub.getInstance(null).getSession();
                        if (pTGDevice != null){
                            if(pTGDevice.getState() == 7) {
                                if(((DeviceInfo)(DeviceHub.getInstance(null).getDevice())).info.type == 8){
                                    String tempVessFlowKey = SettingsStore.getInstance(null).getCurrentPreset(probe.getName());
                                    // The VesselFlow preset takes its PRF from the stored preset
                                    if ("VesselFlow".equals(tempVessFlowKey)) {
                                       if(BaseImageView2.getCurrent() instanceof PwDscorViewer){
                                            AppConfig.setPrfAuto(false);
                                            JSONObject jsonData = SettingsStore.getInstance(null).getPresetJson(probe .getName(), tempVessFlowKey);
                                            try {
                                                int PRF = Integer.parseInt(jsonData.getString("bd_PRF"));
                                                pTGDevice.setPrf(PRF);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                                pTGDevice.setPrf(3);
                                            }
                                       } else if (BaseImageView2.getCurrent() instanceof CompositeView) {
                                           if(((CompositeView)BaseImageView2.getCurrent()).getMainViewer() instanceof PwDscorViewer){
                                               AppConfig.setPrfAuto(false);
                                               JSONObject jsonData = SettingsStore.getInstance(null).getPresetJson(probe .getName(), tempVessFlowKey);
                                               try {
                                                   int PRF = Integer.parseInt(jsonData.getString("bd_PRF"));
                                                   pTGDevice.setPrf(PRF);
                                               } catch (JSONException e) {
                                                   e.printStackTrace();
                                                   pTGDevice.setPrf(3);
                                               }
                                           }
                                       }
                                    }
                                }

                            }
                        }

                        if (AppConfig.isColorMode()) {
                            AppConfig.sendAction(AppConfig.AppAction.Color);
                            if (getDelayedPingThread(MainActivity.this) != null) {
                                getDelayedPingThread(MainActivity.this).cancel();
                                setDelayedPingThread(MainActivity.this, null);
                            }
                            setDelayedPingThread(MainActivity.this, new DelayThread());
                            getDelayedPingThread(MainActivity.this).start();

                        }
                    }
                }
                else{
                    ProbeSettings probe = DeviceHub.getInstance(null).getDevice();
                    ScanDevice session = DeviceHub.getInstance(null).getSession();

                    if (probe .hasColorFlow()) {
                        DeviceInfo probeInfo = (DeviceInfo) probe ;
                        if(AppConfig.isPwMode() && session .getState() == 7 && probeInfo.info.type != 8){
                            probe.prefix.startsWith("UL-1E ");
                        }
                    }

                    BaseImageView2.getCurrent().setScanState(0);
                }
            }
            resetState(MainActivity.this);
        }

        @Override
        public void onDeviceChanged(ProbeSettings probe) {
            super.onDeviceChanged(probe);
        }


        @Override
        public void onProbeUpdated() {
            super.onProbeUpdated();

            BaseImageView2.getCurrent().refresh();

            ProbeSettings device = DeviceHub.getInstance(null).getDevice();
            if(device == null) {
                AppConfig.setProbeName("");
            }
            else {

                List<String> temp = SettingsStore.getInstance(null).getPresetNames(device.getName());
                if(temp!=null){
                    getFileNames(MainActivity.this).clear();
                    getFileNames(MainActivity.this).addAll(temp);
                    String tempSortStr = SettingsStore.getInstance(null).getCurrentPreset(device.getName());
                    getFileAdapter(MainActivity.this).notifyDataSetChanged();
                    getSortPopup(MainActivity.this).setVisibility(View.VISIBLE);
                    getSortPopup(MainActivity.this).setEnabled(true);
                    String selectedSortStr = getFileAdapter(MainActivity.this).resolveLabel(tempSortStr);
                    getSortPopup(MainActivity.this). setText(selectedSortStr);
                    invokeApplyScanMode(MainActivity.this,tempSortStr);
                }
                else {
                    getSortPopup(MainActivity.this).setEnabled(false);
                    getSortPopup(MainActivity.this).setVisibility(View.INVISIBLE);
                }


                String simplePrefix = device.getName();
                if(simplePrefix.contains("_PA")){
                    simplePrefix = simplePrefix.substring(0,simplePrefix.indexOf("_PA"));
                }
                AppConfig.setProbeName(simplePrefix );

            }
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            orientationMode = 2;
            setContentView(AppResources.LayoutIds.activity_main_land);
        }
        else {
            orientationMode = 1;
            setContentView(AppResources.LayoutIds.activity_main);
        }

        bindViews();

        connectionListener = new ConnectionListener();

        // The privacy popup, the way to the privacy page, shows at every start once the window
        // can hold it.
        bottomPanel2.post(new Runnable() {
            @Override
            public void run() {
                showPrivacyPopup();
            }
        });

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                invokeUpdateView(MainActivity.this);
            }
        }).start();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // Ask for location access when it has not been granted yet
            boolean hasPermission = PermissionUtil.hasPermissions(this, new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
            });
            if (!hasPermission) {
                PermissionUtil.requestPermissions(this, new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                }, 101);
            }
        }
    }
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            orientationMode = 2;
            setLandscapeLayout(true);
        } else {
            orientationMode = 1;
            setLandscapeLayout(false);
        }
    }

    /**
     * Clean up resources.
     * Stops devices and clears static references.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        setCaptureRunning(false);

        if (DeviceHub.getInstance(null)!= null) {
            ScanDevice scanDevice = DeviceHub.getInstance(null).getSession();
            if(scanDevice !=null ){
                if (scanDevice .isBusy()) {
                    scanDevice .onDestroy();
                    scanDevice .onReset();
                }
            }
            DeviceHub.getInstance(null).removeHandler(connectionListener);
            DeviceHub.getInstance(null).shutdown();
            DeviceHub.getInstance(null).release();
        }

        if (PrinterManager.getInstance(null)!= null) {
            PrinterManager.getInstance(null).removeListener(deviceListener);
            PrinterManager.getInstance(null).onDisconnected();
            PrinterManager.getInstance(null).close();
        }

        releaseViews();
        USMarkView.recycleMarks();
        // Clear the static instances held by the view classes
        BaseImageView2.clearInstances();
        MarkPanelView.clearInstances();
        EnhanceViewer.clearInstances();
        ScanViewer.clearInstances();
        ColorScalePanel.clearInstances();
        PwViewer.clearViewers();
        PwDscorViewer.clearInstances();
        ImageViewer.clearInstances();
        BaseImageView.clearInstances();
    }


    @Override
    public void onPause() {
        super.onPause();
    }
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
        int tagIndex;
        int val = i;
        int viewId =  seekBar.getId();

        if(viewId == AppResources.ViewIds.seekBar1){
            tagIndex = 0;
        }else if(viewId == AppResources.ViewIds.seekBar2){
            tagIndex = 1;
        }else if(viewId == AppResources.ViewIds.seekBar3){
            tagIndex = 2;
        }else if(viewId == AppResources.ViewIds.seekBar4){
            tagIndex = 3;
        }else if(viewId == AppResources.ViewIds.seekBar5){
            tagIndex = 4;
        }else if(viewId == AppResources.ViewIds.seekBar6){
            tagIndex = 5;
        }else if(viewId == AppResources.ViewIds.seekBar7){
            tagIndex = 6;
        }else if(viewId == AppResources.ViewIds.seekBar8){
            tagIndex = 7;
        }
        else {
            return;
        }
        AppConfig.setSliderValue(val, tagIndex);
    }
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    public static RelativeLayout root;
    public View _view;
    public BaseImageView2 mainView;
    public ImageView repeatIcon;
    public ImageView layerIcon;
    public USImageButton colorButton;
    public TextView headerText;
    public DelayThread delayedPingThread;
    // Set when colour data arrives; the first PW frames after that are blanked
    public boolean colorWarmup;
    public ImageView scrollIcon;
    public ImageView deviceIcon;
    public PopupWindow depthPopup;
    public TextView labelText;
    public LinearLayout buttonLayout;
    public EditText searchInput;
    public TextView elapsedText;
    public boolean repeatReverse;
    public int hideDelay;

    /**
     * This class reacts to probe events from PrinterManager. All view changes are posted with
     * runOnUiThread, as are changes to the frame history, while AppConfig is updated on the
     * calling thread.
     */
    public class DeviceListener implements PrinterManager.Listener {
        @Override
        public void onNotice(Map<String, Object> map) {
        }

        @Override
        public void onDevices(List<String> keys) {
            // A new transducer: store its key without the "_PA" suffix and reload its presets
            if (keys.contains(DeviceBase.SystemItem.TRANSDUCER.toString())) {
                String baseKey = AppConfig.getProbeKey();
                if (baseKey.contains("_PA")) {
                    baseKey = baseKey.substring(0, baseKey.indexOf("_PA"));
                }
                AppConfig.setProbeKey(baseKey);
                String probeKey = baseKey;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MainActivity.resetState(MainActivity.this);

                        String defaultPreset = SettingsStore.getInstance(null).getDefaultPreset(probeKey);
                        List<String> versionCount = SettingsStore.getInstance(null).getPresetNames(probeKey);

                        if (versionCount != null && defaultPreset != null) {
                            MainActivity.getFileNames(MainActivity.this).clear();
                            MainActivity.getFileNames(MainActivity.this).addAll(versionCount);
                            MainActivity.getFileAdapter(MainActivity.this).notifyDataSetChanged();

                            MainActivity.getPresetLabel(MainActivity.this).setVisibility(View.VISIBLE);
                            MainActivity.getPresetLabel(MainActivity.this).setEnabled(true);

                            String scanModeText = MainActivity.getFileAdapter(MainActivity.this).resolveLabel(defaultPreset);
                            MainActivity.getPresetLabel(MainActivity.this).setText(scanModeText);
                            MainActivity.invokeApplyScanMode(MainActivity.this, defaultPreset);
                        } else {
                            MainActivity.getPresetLabel(MainActivity.this).setEnabled(false);
                            MainActivity.getPresetLabel(MainActivity.this).setVisibility(View.INVISIBLE);
                        }
                    }
                });
            }

            // Remember the changed key, except for live, mode and PW focus changes
            String firstKey = keys.get(0);
            if (!firstKey.equals("live") && !firstKey.equals("mode") && !firstKey.equals("pw_focus")) {
                synchronized (MainActivity.getChangedKeys(MainActivity.this)) {
                    if (!firstKey.equals("harmonic") || AppConfig.isHarmonicEnabled()) {
                        MainActivity.getChangedKeys(MainActivity.this).add(firstKey);
                        return;
                    }
                }
                return;
            }
        }

        @Override
        public void onRawImage(Message2 frame) {
            ReportBundle item = new ReportBundle(frame);
            BData bData = (BData) frame.data.get("b_data");
            if (bData.imageData != null) {
                bData.rawData = null;
            }
            runOnUiThread(() -> {
                if (MainActivity.getItems(MainActivity.this).size() >= AppConfig.maxFrames) {
                    MainActivity.getItems(MainActivity.this).remove(0);
                }
            });
            if (frame.data.containsKey("color_data")) {
                MainActivity.setColorCount(MainActivity.this, 0);
                MainActivity.this.colorWarmup = true;
            }
            if (frame.data.containsKey("pw_data") || AppConfig.isColorEnabled()) {
                int maxLevel;
                if (frame.probeModel.equals("DW-L1S")) {
                    maxLevel = 1;
                } else {
                    maxLevel = 3;
                }
                if (AppConfig.getLevel() > maxLevel) {
                    AppConfig.setLevel(maxLevel);
                    return;
                }
            }
            if (frame.data.containsKey("pw_data")) {
                PwData pwData = (PwData) frame.data.get("pw_data");
                DeviceManager.getInstance().setParams(pwData.params);
                if (MainActivity.this.colorWarmup) {
                    if (MainActivity.getColorCount(MainActivity.this) < 15) {
                        pwData.lineData = new byte[pwData.lineData.length];
                        pwData.auxData = new byte[pwData.auxData.length];
                        MainActivity.setColorCount(MainActivity.this, MainActivity.getColorCount(MainActivity.this) + 1);
                    } else {
                        runOnUiThread(() -> MainActivity.getItems(MainActivity.this).clear());
                        DeviceManager.getInstance().reset();
                        MainActivity.this.colorWarmup = false;
                    }
                }
                // AudioPlayer plays the audio under the name the ultrasound stack's PW data gives it.
                pwData.audioData = pwData.auxData;
                // and at the rate it was taken at, one sample a pulse: the PW PRF
                pwData.sampleRate = (int) pwData.prf;
                item.payload = DeviceManager.getInstance().processLine(pwData.lineData);
            }
            // The runnable adds this frame to the history on the UI thread, where the history is
            // also read and cleared, and then shows it.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MainActivity.getItems(MainActivity.this).add(item);
                    MainActivity.setCurrentItem(MainActivity.this, item);
                    MainActivity.setCurrentIndex(MainActivity.this, MainActivity.getItems(MainActivity.this).size() - 1);
                    MainActivity.getInfoView(MainActivity.this).update(MainActivity.getCurrentItem(MainActivity.this).header);
                    MainActivity.showEntry(MainActivity.this, MainActivity.getCurrentItem(MainActivity.this), 1,
                            MainActivity.getCurrentIndex(MainActivity.this) + 1, true);
                }
            });
        }

        @Override
        public void onStatus(DeviceDescriptor value) {
        }

        @Override
        public void onEnabled(boolean isActive) {
            MainActivity.setBusy(MainActivity.this, isActive);
            if (MainActivity.isFreezed(MainActivity.this) && isActive) {
                if (AppConfig.isSweepEnabled()) {
                    AppConfig.resumeSweep();
                }
                return;
            }
            // In colour mode go live in colour, then switch to PW after a delay
            if (isActive && AppConfig.isColorEnabled()) {
                AppConfig.setAction(AppConfig.AppAction.Color);
                if (MainActivity.getDelayThread(MainActivity.this) != null) {
                    MainActivity.getDelayThread(MainActivity.this).cancel();
                    MainActivity.setDelayThread(MainActivity.this, null);
                }
                MainActivity.setDelayThread(MainActivity.this, new DelayThread());
                MainActivity.getDelayThread(MainActivity.this).start();
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isActive) {
                        MainActivity.this.setCaptureRunning(true);
                        MainActivity.this.setBannerVisible(false);
                    } else {
                        MainActivity.this.setBannerVisible(true);
                    }

                    if (BaseImageView2.getCurrent() != null) {
                        BaseImageView2.getCurrent().setMode(isActive ? 1 : 0);

                        if (isActive) {
                            MainActivity.getOverlayLeft(MainActivity.this).setVisibility(View.GONE);
                            MainActivity.getOverlayRight(MainActivity.this).setVisibility(View.VISIBLE);

                            MainActivity.getItems(MainActivity.this).clear();
                            if (BaseImageView2.getCurrent() instanceof BaseImageView) {
                                ScanBuffer.getInstance().clear();
                            }
                            if (BaseImageView2.getCurrent() instanceof PwDscorViewer | BaseImageView2.getCurrent() instanceof PwViewer) {
                                DeviceManager.getInstance().reset();
                            }

                            if (AppConfig.isVesselMode()) {
                                String probeKey = AppConfig.getProbeKey();
                                // Vessel preset in PW mode: disable tracking and apply the preset's PRF
                                if (AppConfig.getAction() == AppConfig.AppAction.PW && AppConfig.getPwMode() == 8) {
                                    String presetName = SettingsStore.getInstance(null).getDefaultPreset(probeKey);
                                    if (presetName != null && presetName.equals("VesselFlow")) {
                                        if (BaseImageView2.getCurrent() instanceof PwDscorViewer) {
                                            AppConfig.setTracking(false);
                                            JSONObject preset = SettingsStore.getInstance(null).loadPreset(probeKey, presetName);
                                            try {
                                                AppConfig.setPrf(Integer.parseInt(preset.getString("bd_PRF")));
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                                AppConfig.setPrf(3);
                                            }
                                        } else if (BaseImageView2.getCurrent() instanceof CompositeView
                                                && ((CompositeView) BaseImageView2.getCurrent()).getActiveChild() instanceof PwDscorViewer) {
                                            AppConfig.setTracking(false);
                                            JSONObject preset = SettingsStore.getInstance(null).loadPreset(probeKey, presetName);
                                            try {
                                                AppConfig.setPrf(Integer.parseInt(preset.getString("bd_PRF")));
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                                AppConfig.setPrf(3);
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            MainActivity.getOverlayLeft(MainActivity.this).setVisibility(View.VISIBLE);
                            MainActivity.getOverlayRight(MainActivity.this).setVisibility(View.GONE);

                            if (AppConfig.isVesselMode() && (AppConfig.getAction() != AppConfig.AppAction.PW
                                    || !AppConfig.isPwLocked() || AppConfig.getPwMode() <= 4)) {
                                AppConfig.getProbeName().startsWith("UL-1E");
                            }
                        }
                    }
                    MainActivity.resetState(MainActivity.this);
                }
            });
        }

        @Override
        public void onConnection(boolean isActive, DefaultSensor module) {
            MainActivity.setPaused(MainActivity.this, isActive);
            AppConfig.reset();
            if (!isActive) {
                WifiSsidMonitor.getInstance(null).setPolling(true);
            } else {
                MainActivity.applySensor(MainActivity.this, module);
                AppConfig.setSensor(module);
                AppConfig.setIdle(false);
                AppConfig.setConnected(true);
            }
            MainActivity.refreshAll(MainActivity.this);
            PrinterManager.getInstance(null).stopPolling();
            DeviceManager.getInstance().reset();
            DeviceManager.getInstance().configure(8, 4);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isActive) {
                        BaseImageView2.attachRoot(MainActivity.getSurfaceContainer(MainActivity.this), ViewFactory.createRootView(MainActivity.this));
                        ModuleKey state = module.getState();
                        if (state == null) {
                            MainActivity.getProbeLabel(MainActivity.this).setText("");
                        } else {
                            // applyScanMode reads and keeps the exam type under the probe's name,
                            // so the state's name is AppConfig's before its presets are looked up.
                            String transducerKey = state.getName();
                            AppConfig.setProbeKey(transducerKey.contains("_PA") ? transducerKey.substring(0, transducerKey.indexOf("_PA"))
                                    : transducerKey);
                            String probeKey = AppConfig.getProbeKey();
                            List<String> versionCount = SettingsStore.getInstance(null).getPresetNames(probeKey);
                            String defaultPreset = SettingsStore.getInstance(null).getDefaultPreset(probeKey);
                            if (versionCount != null && defaultPreset != null) {
                                MainActivity.getFileNames(MainActivity.this).clear();
                                MainActivity.getFileNames(MainActivity.this).addAll(versionCount);
                                MainActivity.getFileAdapter(MainActivity.this).notifyDataSetChanged();
                                MainActivity.getPresetLabel(MainActivity.this).setVisibility(View.VISIBLE);
                                MainActivity.getPresetLabel(MainActivity.this).setEnabled(true);
                                String scanModeText = MainActivity.getFileAdapter(MainActivity.this).resolveLabel(defaultPreset);
                                MainActivity.getPresetLabel(MainActivity.this).setText(scanModeText);
                                MainActivity.invokeApplyScanMode(MainActivity.this, defaultPreset);
                            } else {
                                MainActivity.getPresetLabel(MainActivity.this).setEnabled(false);
                                MainActivity.getPresetLabel(MainActivity.this).setVisibility(View.INVISIBLE);
                            }
                            MainActivity.getProbeLabel(MainActivity.this).setText(state.getLabel());
                        }
                        if ((Properties.LiveProperty) module.getProperty(DeviceBase.SystemItem.LIVE.toString()) instanceof ObservableStates.FlagSetting) {
                            MainActivity.getLiveIcon(MainActivity.this).setEnabled(false);
                        }
                    } else {
                        MainActivity.getProbeLabel(MainActivity.this).setText("");
                        MainActivity.getProbeLabel(MainActivity.this).setEnabled(true);
                        MainActivity.setPaused(MainActivity.this, false);
                        MainActivity.setBusy(MainActivity.this, false);
                        MainActivity.getFileNames(MainActivity.this).clear();
                        MainActivity.getFileAdapter(MainActivity.this).notifyDataSetChanged();
                        MainActivity.getPresetLabel(MainActivity.this).setEnabled(false);
                        MainActivity.getPresetLabel(MainActivity.this).setVisibility(View.INVISIBLE);
                        AppConfig.setProbeKey("");
                    }
                    MainActivity.resetState(MainActivity.this);
                }
            });
        }
    }

    public class ImageExporter {
        public Bitmap renderThumbnail(int idx, int width, int height) {
            if (idx >= 0 && idx < MainActivity.getItems(MainActivity.this).size()) {
                int number = MainActivity.getItems(MainActivity.this).size();
                ReportBundle saved = (ReportBundle) MainActivity.getItems(MainActivity.this).get(idx);
                MainActivity.showEntry(MainActivity.this, saved, 2, idx + 1, false);
                Bitmap raw = BitmapUtil.captureView(MainActivity.root);
                Matrix matrix = new Matrix();
                matrix.setScale((float) width / MainActivity.root.getWidth(), (float) height / MainActivity.root.getHeight());
                Bitmap scaled = Bitmap.createBitmap(raw, 0, 0, MainActivity.root.getWidth(), MainActivity.root.getHeight(),
                        matrix, false);
                MainActivity.getProgressLabel(MainActivity.this).setVisibility(View.VISIBLE);
                MainActivity.getProgressBar(MainActivity.this).setVisibility(View.VISIBLE);
                MainActivity.getProgressLabel(MainActivity.this).setText((idx + 1) * 100 / number + "%");
                return scaled;
            }
            return null;
        }

        public void saveStudy(String name, String ext) {
            String code = MainActivity.currentPatient.getCode();
            if (code.isEmpty()) code = "movies";
            String model = code;

            String patient_name = MainActivity.currentPatient.getName();
            if (!patient_name.isEmpty())
                model = code + "_" + patient_name;

            String paths = BitmapUtil.buildFilePath(MainActivity.this, ext, model);

            DicomRecord record = new DicomRecord();
            record.patientCode = MainActivity.currentPatient.getCode();
            record.patientName = MainActivity.currentPatient.getName();
            record.gender = MainActivity.currentPatient.getGender();

            Date date = MainActivity.currentPatient.getUpdatedAt();
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            int yearOfBirth = calendar.get(Calendar.YEAR);
            calendar.setTime(new Date());
            record.age = calendar.get(Calendar.YEAR) - yearOfBirth;
            record.savedAt = "" + System.currentTimeMillis();
            record.filePath = paths;
            record.recordId = RecordDao.generateId();

            // Thumbnail at 20 % size for the database
            Bitmap view = BitmapUtil.captureView(MainActivity.root);
            int w = view.getWidth();
            int h = view.getHeight();
            Matrix mtx = new Matrix();
            mtx.postScale(0.2f, 0.2f);
            record.thumbnail = BitmapUtil.encodeThumbnail(Bitmap.createBitmap(view, 0, 0, w, h, mtx, false));

            RecordDao.getInstance(null).insert(record);

            MainActivity.getRepeatView(MainActivity.this).setMode(0);
            MainActivity.getRepeatView(MainActivity.this)
                    .setFrameIndex(MainActivity.getCurrentIndex(MainActivity.this) + 1, MainActivity.getItems(MainActivity.this).size());

            MainActivity.getExportIcon(MainActivity.this).setVisibility(View.INVISIBLE);
            MainActivity.setBusy(MainActivity.this, false);
            MainActivity.setFreeze(MainActivity.this, false);
            MainActivity.resetState(MainActivity.this);
            MainActivity.getProgressBar(MainActivity.this).setVisibility(View.INVISIBLE);
            MainActivity.getProgressLabel(MainActivity.this).setVisibility(View.INVISIBLE);

            AppCompatActivity activity = MainActivity.this;
            Toast toast = Toast.makeText(activity,
                    activity.getResources().getString(AppResources.StringIds.TOAST_SAVED), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();

            MainActivity.resetState(MainActivity.this);
        }
    }

    public class DicomReceiveCallback implements DicomCallback {
        @Override
        public void onReceived(Attributes attr) {
            if (attr != null) {
                DicomEntry entry = new DicomEntry();
                entry.selected = false;
                entry.attributes = attr;
                // The list is the worklist adapter's: it changes on the UI thread, before the
                // message below has the list view redrawn (a list changed from this worker
                // thread throws in the list view's next layout).
                runOnUiThread(() -> {
                MainActivity.getSelectedItems(MainActivity.this).add(entry);
                });
            }
            Message msg = MainActivity.this.uiHandler.obtainMessage();
            msg.what = 10018;
            MainActivity.this.uiHandler.sendMessage(msg);
        }

        @Override
        public void onFailed(Exception ex) {
            Message msg = MainActivity.this.uiHandler.obtainMessage();
            msg.what = 10020;
            msg.obj = ex.getLocalizedMessage();
            MainActivity.this.uiHandler.sendMessage(msg);
        }
    }
}
