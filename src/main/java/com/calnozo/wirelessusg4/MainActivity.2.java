package com.calnozo.wirelessusg4;

import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import com.calnozo.wirelessusg4.view.BaseImageView;
import com.calnozo.wirelessusg4.view.BaseImageView2;
import com.calnozo.wirelessusg4.view.CompositeView;
import com.calnozo.wirelessusg4.view.PwDscorViewer;
import com.calnozo.wirelessusg4.view.PwViewer;
import com.calnozo.wirelessusg4.view.USImageView;
import com.calnozo.wirelessusg4.view.USInformationView;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import app.ui.adapter.DicomEntry;
import app.ui.adapter.GenericAdapter;
import app.ui.adapter.PathItem;
import control.SessionController;
import helpers.ActivityHelper;
import app.model.PatientRecord;
import app.model.ReportBundle;
import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.json.JSONException;
import org.json.JSONObject;
import settings.SettingsStore;
import tasks.BackgroundTask;
import ultrasound.BaseDevice;
import ultrasound.DeviceHub;
import ultrasound.DualModeDevice;
import ultrasound.ModeSwitchProbe;
import ultrasound.ProbeInterface;
import ultrasound.TransmitController;

public class MainActivity extends AppCompatActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    public static final int MsgKey_ShowMessage = 10017;
    public static final int MsgKey_HideMessage = 10018;
    public static final int MsgKey_ShowProgress = 10019;
    public static final int MsgKey_HideProgress = 10020;
    public static final int MsgKey_Finish = 10021;
    /**
     * Shared patient record. It is changed by the worklist confirm and by scan-mode changes.
     */
    public static PatientRecord currentPatient;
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
     * Refresh timer delay and period, in milliseconds.
     */
    private static final long REFRESH_DELAY = 2000L;
    private static final long REFRESH_PERIOD = 1000L;
    /**
     * Popup sizes are in dp and are multiplied by the density factor when used.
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
    public TextView titleText;
    public LinearLayout toolbarLayout;
    public PopupWindow infoPopup;
    public LinearLayout sideLayout;
    public PopupWindow confirmPopup;
    public PopupWindow messagePopup;
    public USImageButton captureButton;
    public LinearLayout bottomLayout;
    public ActivityHelper activityHelper;
    public TextView statusText;
    public Timer refreshTimer;
    public PopupWindow progressPopup;
    public LinearLayout rootLayout;
    public SessionController sessionController;
    public EditText searchEdit;
    public View dialogView;
    public EditText noteEdit;
    public ImageView batteryImage;
    public PopupWindow menuPopup;
    public ImageView wifiImage;
    public View root;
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
    public GenericAdapter<PathItem> pathAdapter;
    public TextView timeText;
    public ImageView saveImage;
    public GenericAdapter<DicomEntry> worklistAdapter;
    public ImageView shareImage;
    public TextView countText;
    public LinearLayout menuLayout;
    public TextView pageText;
    public LinearLayout worklistLayout;
    public USInformationView informationView;
    public TextView patientNameText;
    public EditText nameEdit;
    public TextView patientIdText;
    public EditText idEdit;
    public TextView patientAgeText;
    public EditText ageEdit;
    public TextView patientSexText;
    public EditText heightEdit;
    public TextView startOffset;
    public EditText weightEdit;
    public RelativeLayout imageLayout;
    public DeviceCallback deviceCallback;
    public View detailPopupView;
    public RelativeLayout controlLayout;
    public DialogCallback dialogCallback;
    public PopupWindow detailPopup;
    public BackgroundTask backgroundTask;
    public boolean isScanning;
    public List<ReportBundle> reportBundles;
    public List<String> obstetricItems;
    public List<Bitmap> bitmaps;
    public List<PathItem> pathItems;
    public List<DicomEntry> worklistEntries;
    public boolean isSaving;
    public int popupX;
    public int popupY;
    public boolean isFullScreen;
    public boolean isPaused;
    public int languageMode;

    /**
     * Static pass-throughs that read or write a field of the given activity, or call one of its
     * methods. None of them adds checks of its own.
     */
    public static void setSaving(MainActivity activity, boolean saving) {
        activity.isSaving = saving;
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
        return activity.isSaving;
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

    public static void openEntryDialog(MainActivity activity, DicomEntry entry) {
        activity.showEntryDialog(entry);
    }

    public static RelativeLayout getControlLayout(MainActivity activity) {
        return activity.controlLayout;
    }

    public static void beginRefresh(MainActivity activity) {
        activity.startRefreshTimer();
    }

    public static RelativeLayout getImageLayout(MainActivity activity) {
        return activity.imageLayout;
    }

    public static void changeScanMode(MainActivity activity, String bodyPart) {
        activity.applyScanMode(bodyPart);
    }

    public static PopupWindow getDetailPopup(MainActivity activity) {
        return activity.detailPopup;
    }

    public static void requestLayoutUpdate(MainActivity activity) {
        activity.updateLayout();
    }

    public static View getDetailPopupView(MainActivity activity) {
        return activity.detailPopupView;
    }

    public static void displayFrame(MainActivity activity, ReportBundle bundle, int first, int second, boolean flag) {
        activity.showFrame(bundle, first, second, flag);
    }

    /**
     * Shows a full-size detail popup for one worklist entry. Confirming copies the entry into
     * currentPatient, which must be non-null.
     */
    public final void showEntryDialog(DicomEntry entry) {
        View dialog = View.inflate(this, R.layout.popup_worklist_detail, null);
        // The popup takes the root view's current size, so root must already be laid out.
        PopupWindow popup = new PopupWindow(dialog, this.root.getWidth(), this.root.getHeight(), true);
        popup.showAtLocation(this.rootLayout, Gravity.CENTER, 0, 0);

        dialog.findViewById(R.id.worklist_detail_cancel).setOnClickListener(view -> popup.dismiss());
        dialog.findViewById(R.id.worklist_detail_confirm).setOnClickListener(view -> {
            try {
                Attributes attrs = entry.attributes;
                String patientName = attrs.getString(Tag.PatientName);
                String sex = attrs.getString(Tag.PatientSex);
                String id = attrs.getString(Tag.PatientID);
                String birthDate = attrs.getString(Tag.PatientBirthDate);
                // Only the first scheduled procedure step is used. Any exception in this block
                // skips the remaining patient updates, but the popups below are still dismissed.
                Attributes procSeq = attrs.getSequence(Tag.ScheduledProcedureStepSequence).get(0);
                String accession = attrs.getString(Tag.AccessionNumber);
                String referringPhysician = attrs.getString(Tag.ReferringPhysicianName);
                String modality = procSeq.getString(Tag.Modality);
                // Birth dates use the DICOM yyyyMMdd form, e.g. 19800115. If parsing fails, the
                // birth date is left as the current date.
                SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd");
                Date date = new Date();
                try {
                    date = fmt.parse(birthDate);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                currentPatient.setName(patientName);
                currentPatient.setCode(id);
                // Gender 1 is set only when the value starts with "M". Anything else, including
                // "F", "O" or an empty string, sets 0.
                if (sex.startsWith("M"))
                    currentPatient.setGender(1);
                else
                    currentPatient.setGender(0);
                currentPatient.setUpdatedAt(date);
                currentPatient.setReferringPhysician(referringPhysician);
                currentPatient.setAccessionNumber(accession);
                currentPatient.setModality(modality);
                bindDevice(this, currentPatient);
            } catch (Exception e) {

            }
            popup.dismiss();
            // The overlay popup is closed and cleared together with this popup.
            if (getOverlayPopup(this) != null) {
                getOverlayPopup(this).dismiss();
                setOverlayPopup(this, null);
            }
        });

        // Rows are added in display order. An exception stops adding, and rows already added stay.
        // The empty row is a spacer before the procedure-step fields.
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
     * Builds and shows the menu for the given view beside the capture button. Branch order matters
     * because the first match wins. The obstetric menu appears only for views that are not image
     * viewers, when obstetricItems is loaded and the exam type is "obstetric".
     */
    public final void showViewPopup(BaseImageView2 view) {
        // The density factor is cut to an int before scaling. For example, 2.75 becomes 2, giving
        // 2 × 140 = 280 px.
        int width = (int) MyApplication.getDipToPx() * POPUP_WIDTH;
        int dip = (int) MyApplication.getDipToPx();
        // A CompositeView gets the menu of its inner view.
        if (view instanceof CompositeView) {
            CompositeView cv = (CompositeView) view;
            showViewPopup(cv.getInnerView());
            return;
        }
        // The exam type may be null. The checks below either test for null or call equals on the
        // constant.
        String t = SettingsStore.getInstance(null).getExamType(AppConfig.getModelName());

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
        int[] pos = new int[2];
        buttonCapture.getLocationInWindow(pos);
        // languageMode 2 places the menu to the right of the button, centred on it vertically.
        // Otherwise it is centred horizontally above the button. Example: a button at x 100, 60 px
        // wide, with a 280 px popup gives x = 100 + (60 - 280) / 2 = -10.
        if (languageMode == 2) {
            menuPopup.showAtLocation(rootLayout, Gravity.NO_GRAVITY, pos[0] + buttonCapture.getWidth(), pos[1] + (buttonCapture.getHeight() - menuPopup.getHeight()) / 2);
        } else {
            menuPopup.showAtLocation(rootLayout, Gravity.NO_GRAVITY,
                    (int) (pos[0] + (buttonCapture.getWidth() - menuPopup.getWidth()) / 2f), pos[1] - menuPopup.getHeight());
        }
        // Any touch on the menu closes the popup returned by getPaused if it is showing, and
        // clears menuPopup. Returning false leaves the touch unconsumed.
        dialogView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (getPaused(MainActivity.this) != null && getPaused(MainActivity.this).isShowing()) {
                    getPaused(MainActivity.this).dismiss();
                    setMenuPopup(MainActivity.this, null);
                }
                return false;
            }
        });
    }

    /**
     * Builds one key/value row. A null key or value leaves that TextView's layout text unchanged.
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
     * Only one refresh timer runs at a time, because any earlier one is cancelled first. The task
     * runs on the Timer's own thread, first after 2000 ms and then every 1000 ms. Ticks are
     * skipped while AppConfig is busy.
     */
    public final void startRefreshTimer() {
        releaseViews();
        TimerTask refreshTask = new TimerTask() {
            @Override
            public void run() {
                if (AppConfig.isBusy()) return;
                if (getCheckedPaths(MainActivity.this).size() > 0) {
                    // Processing holds the lock of the checked-path list. Other code changing that
                    // list has to lock the same object. The size check before it is made without
                    // the lock.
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
     * Timer.cancel stops future runs but lets a run already in progress finish. Clearing the field
     * makes repeat calls do nothing.
     */
    public final void releaseViews() {
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
    }

    /**
     * Switches the exam to the given body part. The exam type is saved for the current model
     * before its preset is read. Patient flags and the UI are updated before the device.
     * currentPatient must be non-null.
     */
    public final void applyScanMode(String bodyPart) {
        AppConfig.resetScanState();
        String model = AppConfig.getModelName();
        SettingsStore cm = SettingsStore.getInstance(null);
        cm.setExamType(model, bodyPart);
        JSONObject preset = cm.getPreset(model, bodyPart);
        // Obstetric keeps the existing reference date. The other modes reset it to now and show
        // the default obstetric text.
        if (bodyPart.equals("obstetric")) {
            currentPatient.enabled = true;
            currentPatient.selected = false;
            startOffset.setVisibility(View.VISIBLE);
        } else if (bodyPart.equals("gynecology")) {
            currentPatient.selected = true;
            currentPatient.enabled = false;
            currentPatient.createdAt = new Date();
            startOffset.setText(getString(R.string.obstetric_info_default));
            // Gynecology also sets gender to 0.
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
        // Under remote control the preset goes only to AppConfig and no device settings are
        // touched.
        if (AppConfig.isRemoteControlled()) {
            AppConfig.applyPreset(preset);
            return;
        }
        BaseDevice ultrasound = DeviceHub.getInstance(null).getSession();
        // With no preset or no active session, no device settings are changed.
        if (preset != null && ultrasound != null) {
            // The B-line overlay is switched off for every body part except lung. This method
            // never switches it on.
            if (!bodyPart.equals("lung"))
                USImageView.setEnableBLine(false);
            // On DW-C2 models these three keys are forced to "0" in the preset object before it
            // reaches the device. This happens before the dark pass filter checks below, which
            // then see bc_darkPassFilter as present.
            if (model.startsWith("DW-C2")) {
                try {
                    preset.put("acousticalPower", "0");
                    preset.put("bc_darkPassFilter", "0");
                    preset.put("bc_simplify", "0");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            ultrasound.applyConfig(preset);
            // This model name comes from the connected device, not from AppConfig, and selects the
            // probe handling below.
            String r = DeviceHub.getInstance(null).getDevice().modelName;
            if (ultrasound instanceof TransmitController) {
                TransmitController bu = (TransmitController) ultrasound;
                // A gate value in the preset turns the gate on with that value. With neither key
                // present it is turned off with -1. If only bc_darkPassFilter is present, the gate
                // is left unchanged. DW-C2 models always have bc_darkPassFilter set above, so for
                // them the gate is only changed when a gate value is given.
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
            if (r.startsWith("KX-1CT") || r.startsWith("UX-1C")) {
                // Here the session is cast to ModeSwitchProbe. With no probeType, mode 0 is used.
                // Only the exact value " Line", with its leading space, selects mode 1. Any other
                // value switches on auto mode, enabled only for cardiac.
                if (ultrasound instanceof DualModeDevice) {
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
                    // Here the session is cast to ProbeInterface. With no probeType, command 0 is
                    // sent. Only "Line" sends command 1, and any other value sends nothing. If
                    // reading probeType fails, the method returns at this point.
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
     * Frames per second from the median gap between frame timestamps. Five or more bundles are
     * needed; four or fewer give a fixed 100. Example: a median gap of 40 ms gives 1000 / 40 = 25.
     */
    public final int computeFrameRate() {
        if (reportBundles.size() <= 4)
            return 100;
        // Median frame interval over the middle half of the recorded frames
        List<Integer> times = new ArrayList<>();
        // This local startOffset is a list index, not the startOffset TextView field. Only the
        // middle half of the frames is sampled. With 8 bundles the index runs 2 to 5, giving the
        // four gaps 3-2, 4-3, 5-4 and 6-5. The highest index read is size*3/4, which stays below
        // size when size > 4.
        int startOffset = reportBundles.size() / 4;
        while (startOffset < reportBundles.size() * 3 / 4) {
            times.add((int) (reportBundles.get(startOffset + 1).header.date.getTime() - reportBundles.get(startOffset).header.date.getTime()));
            startOffset += 1;
        }
        // Only the count matters here, so taking the midpoint before sorting is fine.
        int mid = times.size() / 2;
        Collections.sort(times);
        // With an even count the two middle gaps are averaged with integer division, so 33 and 34
        // give 33.
        if (times.size() % 2 == 0)
            mid = (times.get(mid) + times.get(mid - 1)) / 2;
        else
            mid = times.get(mid);
        // Date.getTime is in milliseconds, so this is frames per second, rounded down.
        return 1000 / mid;
    }
}
