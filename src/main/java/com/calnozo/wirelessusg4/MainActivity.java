package com.calnozo.wirelessusg4;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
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
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import com.calnozo.wirelessusg4.view.BaseImageView;
import com.calnozo.wirelessusg4.view.BaseImageView2;
import com.calnozo.wirelessusg4.view.CompositeView;
import com.calnozo.wirelessusg4.view.PwViewer;
import com.calnozo.wirelessusg4.view.USInformationView;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;

import app.ui.adapter.DicomEntry;
import app.ui.adapter.GenericAdapter;
import app.ui.adapter.PathItem;
import app.ui.adapter.StringResourceAdapter;
import control.ConnectionController;
import imaging.ImageConfig;
import app.model.PatientRecord;
import app.model.ReportBundle;
import network.ConnectResult;
import network.PingRunner;
import app.dsc.ScanBuffer;
import scan.ScanController;
import app.wifi.stream.DeviceManager;

public class MainActivity extends AppCompatActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Background countdown that posts MSG_CAPTURE_TIMEOUT to uiHandler once 900 one-second ticks
     * pass without stopCounting() being called.
     */
    public class TimeoutThread extends Thread {

        public boolean running = true;

        public void stopCounting() {
            running = false;
        }

        @Override
        public void run() {
            int count = 0;
            boolean keepRunning;

            // Counts 900 seconds (15 minutes) unless stopped earlier
            while (true) {
                keepRunning = running;
                // A stop request is noticed only between sleeps, so the thread can outlive
                // stopCounting() by up to one second.
                if (!keepRunning || count >= 900) {
                    break;
                }
                try {
                    // An interrupted sleep is still counted as a tick, so interrupts shorten the
                    // 900-second wait.
                    Thread.sleep(1000L);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                count++;
            }

            // keepRunning holds the flag as read just before the loop ended. So the message is
            // sent only when the 900 ticks ran out while the thread was still running. A
            // stopCounting() call during the last sleep still suppresses it.
            if (keepRunning) {
                Message msg = new Message();
                msg.what = MSG_CAPTURE_TIMEOUT;
                MainActivity.this.uiHandler.sendMessage(msg);
            }
        }

    }

    /**
     * Sends the PW command 1.5 seconds after start unless cancel() is called first. Cancelling
     * after the command has gone out has no effect.
     */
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

            // The flag is checked once, after the sleep. An interrupt ends the wait early and the
            // command is still sent if the thread was not cancelled.
            if (!cancelled) {
                AppConfig.sendCommand(AppConfig.AppAction.PW);
            }
        }

        public DelayThread() {}

    }

    public static final int MSG_LIST_ACTION = 10017;
    public static final int MSG_PATHS_LOADED = 10018;
    public static final int MSG_HIDE_PROGRESS = 10019;
    public static final int MSG_SHOW_TOAST = 10020;
    public static final int MSG_STATE_ACTION = 10021;
    public static PatientRecord currentPatient;
    public static RelativeLayout mainLayout;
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
    public boolean frozen;
    public PopupWindow infoPopup;
    public ImageView depthIcon;
    public ImageView focusIcon;
    public Timer refreshTimer;
    public ImageView zoomIcon;
    public int popupOffset;
    public ImageView freezeIcon;
    public View settingsView;
    public ImageView saveIcon;
    public PopupWindow settingsPopup;
    public ImageView menuIcon;
    public ImageView thumbnailImage;
    public TextView settingsTitle;
    public ImageView batteryIcon;
    public BaseImageView2 currentView;
    public LinearLayout settingsList;
    public ImageView wifiIcon;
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
    public float lastColorIndex;
    public TextView networkTitle;
    public GridLayout gridLayout;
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
    public PopupWindow progressPopup;
    public EditText serverPortInput;
    public ImageView playIcon;
    public EditText aeTitleInput;
    public LinearLayout imageContainer;
    public ImageView pauseIcon;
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
    public ConnectionListener connectionListener;
    public View inputView;
    public RelativeLayout overlayLayout;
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
    public List<ReportBundle> playlistItems = new ArrayList<>();
    public boolean hasSelection = false;
    public int playIndex = 0;
    public ReportBundle currentEntry = null;
    public List<String> deviceNames = new ArrayList<>();
    public TimeoutThread timeoutThread = null;
    public final Set<String> selectedFiles = new HashSet<>();
    public List<Bitmap> bitmapList = new ArrayList<>();
    public List<DicomEntry> historyItems = new ArrayList<>();
    public List<PathItem> pathItems = new ArrayList<>();
    public boolean active = true;
    public int viewWidth = 0;
    public int viewHeight = 0;
    public boolean loading = false;
    public boolean dirty = false;
    public List<String> historyEntries = new ArrayList<>();
    public int orientation = 1;

    /**
     * Created while the activity is constructed, so it runs on the main thread's looper. Every
     * case below may touch views directly. Background threads reach the UI only by posting here.
     */
    public Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 8193:
                    // Steps back one entry. The playIndex > 0 guard keeps the index from going
                    // below 0. The position passed on is 1-based: index 3 becomes 2, and item 2 is
                    // shown as position 3.
                    if (!isRecording(MainActivity.this) && getPlayIndex(MainActivity.this) > 0) {
                        setPlayIndex(MainActivity.this, getPlayIndex(MainActivity.this) - 1);
                        ReportBundle item = (ReportBundle) getPlaylistItems(MainActivity.this).get(getPlayIndex(MainActivity.this));
                        showEntry(MainActivity.this, item, 0, getPlayIndex(MainActivity.this) + 1, false);
                        BaseImageView2.getCurrent().setPlayState(2);
                    }
                    break;
                case 8194:
                    // Steps forward one entry. When the playlist is empty, size() - 1 is -1, so
                    // the guard blocks any advance.
                    if (!isRecording(MainActivity.this) && getPlayIndex(MainActivity.this) < getPlaylistItems(MainActivity.this).size() - 1) {
                        setPlayIndex(MainActivity.this, getPlayIndex(MainActivity.this) + 1);
                        ReportBundle item = (ReportBundle) getPlaylistItems(MainActivity.this).get(getPlayIndex(MainActivity.this));
                        showEntry(MainActivity.this, item, 0, getPlayIndex(MainActivity.this) + 1, false);
                        BaseImageView2.getCurrent().setPlayState(2);
                    }
                    break;
                case 8196:
                    // Acts only when the composite view is the current view. Any other view
                    // ignores the request.
                    if (BaseImageView2.getCurrent() == CompositeView.getInstance(MainActivity.this)) {
                        // Buffers are cleared only while recording and only when the mode actually
                        // changes. The mode is set to 0 below whether or not recording.
                        if (isRecording(MainActivity.this) && CompositeView.getInstance(null).getMode() != 0) {
                            getPlaylistItems(MainActivity.this).clear();
                            // The two type checks are independent. An active view that matches
                            // neither type clears only the playlist.
                            if (CompositeView.getInstance(null).getActiveView() instanceof BaseImageView) {
                                ScanBuffer.getInstance().clear();
                            }

                            if (CompositeView.getInstance(null).getActiveView() instanceof PwViewer) {
                                DeviceManager.getInstance().clear();
                            }
                        }
                        CompositeView.getInstance(null).setMode(0);
                    }
                    break;
                case 8197:
                    if (BaseImageView2.getCurrent() == CompositeView.getInstance(MainActivity.this)) {
                        // Same rule as the case above, for mode 1: buffers are cleared only when
                        // recording and the mode is changing.
                        if (isRecording(MainActivity.this) && CompositeView.getInstance(null).getMode() != 1) {
                            getPlaylistItems(MainActivity.this).clear();
                            if (CompositeView.getInstance(null).getActiveView() instanceof BaseImageView) {
                                ScanBuffer.getInstance().clear();
                            }

                            if (CompositeView.getInstance(null).getActiveView() instanceof PwViewer) {
                                DeviceManager.getInstance().clear();
                            }
                        }
                        CompositeView.getInstance(null).setMode(1);
                    }
                    break;
                case MSG_IMAGE_SHOW:
                    // If a key is missing, Bundle returns 0 and false. A message without extras
                    // therefore shows the first entry as position 1 with audio off.
                    Bundle args = msg.getData();

                    int frameNumber = args.getInt(KEY_IMAGE_INDEX);
                    // The index must be no greater than the last playlist slot. An index equal to
                    // size() is ignored.
                    if (frameNumber <= getPlaylistItems(MainActivity.this).size() - 1) {
                        boolean hasAudio = args.getBoolean(KEY_OPEN_AUDIO);
                        ReportBundle item = (ReportBundle) getPlaylistItems(MainActivity.this).get(frameNumber);
                        // Passes 2 as the mode argument where the step cases pass 0, and forwards
                        // the audio flag from the message.
                        showEntry(MainActivity.this, item, 2, frameNumber + 1, hasAudio);
                    }
                    break;
                case MSG_RESET_STATE:
                    resetState(MainActivity.this);
                    break;
                case MSG_CAPTURE_TIMEOUT:
                    setCaptureRunning(false);
                    break;
                case MSG_CONNECT_RESULT: {
                    // Closes the active popup before the result dialog opens, and clears the
                    // reference so a later message does not dismiss it again.
                    if (getActivePopup(MainActivity.this) != null) {
                        getActivePopup(MainActivity.this).dismiss();
                        setActivePopup(MainActivity.this, null);
                    }

                    // msg.obj must be a ConnectResult. Any other type throws ClassCastException
                    // here.
                    ConnectResult cresult = (ConnectResult) msg.obj;

                    /* 弹出提示Dialog */
                    setLastTouchedView(MainActivity.this, View.inflate(MainActivity.this, R.layout.popup_result, null));
                    // The width is 200 dp scaled by MyApplication.getDipToPx(). For example, a
                    // factor of 2.0 gives 400 px. The height wraps the content, and the popup is
                    // focusable.
                    setPendingPopup(MainActivity.this, new PopupWindow(getDialogView(MainActivity.this), (int) (MyApplication.getDipToPx() * 200.0F), ViewGroup.LayoutParams.WRAP_CONTENT, true));
                    getInfoPopup(MainActivity.this).showAtLocation(getRootLayout(MainActivity.this), Gravity.CENTER, 0, 0);

                    ImageView iv = (ImageView) getDialogView(MainActivity.this).findViewById(R.id.result_icon);
                    TextView tv = (TextView) getDialogView(MainActivity.this).findViewById(R.id.result_text);

                    // Only status 0 counts as success. Any other status shows the error code and
                    // message from the result.
                    if (cresult.status == 0) {
                        iv.setImageResource(R.drawable.ic_result_info);
                        tv.setText(getResources().getString(R.string.connect_success));
                    } else {
                        iv.setImageResource(R.drawable.ic_result_error);
                        tv.setText(getResources().getString(R.string.connect_failed) + " " + cresult.errorCode + " " +
                                getResources().getString(R.string.error_detail) + " " + cresult.errorMessage);
                    }

                    // Reads the current text of the four inputs at the time the result arrives,
                    // not their text when the request was made.
                    applyConnectionInfo(MainActivity.this, getIdEdit(MainActivity.this).getText().toString(), getNameEdit(MainActivity.this).getText().toString(), getAccessionEdit(MainActivity.this).getText().toString(), getSexEdit(MainActivity.this).getText().toString());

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
                case MSG_PING_RESULT: {
                    if (getActivePopup(MainActivity.this) != null) {
                        getActivePopup(MainActivity.this).dismiss();
                        setActivePopup(MainActivity.this, null);
                    }

                    // msg.obj must be a PingRunner.PingResult. Its output must not be null, since
                    // isEmpty() is called on it.
                    PingRunner.PingResult result = (PingRunner.PingResult) msg.obj;
                    // A ping counts as connected when the exit code is 0, or when there is output
                    // and it lacks "100% packet loss". For example, exit code 1 with "66% packet
                    // loss" in the output still counts as success.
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
                        // Shows only the text after the last "---". If the output has no "---",
                        // lastIndexOf gives -1, so the substring starts at index 2 and the first
                        // two characters are dropped.
                        textView.setText(strResult.substring(strResult.lastIndexOf("---") + 3));
                    } else {
                        imageView.setImageResource(R.drawable.ic_result_info);
                        textView.setText(getResources().getString(R.string.ping_failed) + " " + result.host);
                    }

                    // Clears the loading flag whether the ping succeeded or failed.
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
                case MSG_DISMISS_INFO:
                    // Each delayed dismissal closes whichever info popup is current when it fires.
                    // A second result shown within 2 seconds is therefore closed by the first
                    // timer. The null check covers a popup that was already cleared.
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
                    // getListAdapter returns pathAdapter, so this refreshes the path list after
                    // the active popup is closed.
                    getListAdapter(MainActivity.this).notifyDataSetChanged();
                    break;
                case MSG_HIDE_PROGRESS:
                    if (getActivePopup(MainActivity.this) != null) {
                        getActivePopup(MainActivity.this).dismiss();
                        setActivePopup(MainActivity.this, null);
                    }
                    break;
                case MSG_SHOW_TOAST: {
                    if (getActivePopup(MainActivity.this) != null) {
                        getActivePopup(MainActivity.this).dismiss();
                        setActivePopup(MainActivity.this, null);
                    }

                    // msg.obj must be a String. The progress popup is dismissed before the toast
                    // is shown.
                    String str = (String) msg.obj;
                    Toast.makeText(MainActivity.this, str, Toast.LENGTH_SHORT).show();
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * These static accessors take the activity as an argument, so other classes can read and write
     * its fields.
     */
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
     * Does nothing beyond updateButtonStates(); MSG_RESET_STATE routes here.
     */
    public static void resetState(MainActivity activity) {
        activity.updateButtonStates();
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

    public static void applyConnectionInfo(MainActivity activity, String first, String second, String third, String fourth) {
        // The four strings reach loadDcmFiles in the same order they are passed in.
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

    /**
     * Returns pathAdapter, not historyStore; historyStore has its own getter below.
     */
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

    /**
     * Replaces the reference without cancelling a thread already stored there. A pending PW
     * command from the old thread still fires unless it was cancelled first.
     */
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

    /**
     * Stores the index without a range check. Callers must keep it within the playlist bounds,
     * because the handler uses it directly with get().
     */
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

}
