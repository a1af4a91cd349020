package com.calnozo.wirelessusg4;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;

import com.mimero.jni.VesselFlow;
import com.mimero.magneticpositiondemo.jni.Needle;
import com.calnozo.wirelessusg4.loop_view.LoopView;
import com.calnozo.wirelessusg4.view.BaseImageView2;
import com.calnozo.wirelessusg4.view.CompositeView;
import com.calnozo.wirelessusg4.view.PwDscorViewer;
import com.calnozo.wirelessusg4.view.USInformationView;

import app.ui.adapter.DicomEntry;
import app.ui.adapter.GenericAdapter;
import app.ui.adapter.PathItem;
import app.ui.adapter.SparseViewHolder;
import adapter.StringListAdapter;
import control.Controller;
import data.CircleData;
import app.dsc.PwData;
import app.wifi.stream.DeviceManager;
import link.LinkHandler;
import app.measure.AngleMeasure;
import app.measure.AreaMeasure2;
import app.measure.AreaMeasureTool;
import app.measure.ArrowLine;
import measure.CurveMeasure;
import app.measure.DepthMeasure;
import app.measure.DistanceCalipers;
import measure.FlowTool;
import app.measure.HeartRateTool;
import app.measure.LengthRatioMeasure;
import app.measure.LineMeasure;
import measure.MarkerTool;
import app.measure.MeasureOverlay;
import measure.PeakTool;
import measure.ProbeMeasure;
import measure.PwScanTool;
import measure.ReferenceLine;
import measure.RulerTool;
import measure.ScanMarker;
import measure.SlopeMeasure;
import measure.SpectrumTool;
import app.measure.SpectrumVelocityTool;
import app.measure.TextAnnotation;
import measure.TimingTool;
import measure.VolumeTool;
import app.measure.WeightOverlay;
import app.model.AppSettings;
import app.model.PatientRecord;
import app.model.ReportBundle;
import network.ConnectResult;
import network.DcmRegistry;
import network.PingRunner;
import settings.SettingsStore;
import signal.ArrayRotator;
import ultrasound.PreferenceStore;
import app.dicom.BitmapUtil;
import app.dicom.DicomConfig;
import app.dicom.PermissionUtil;
import app.dicom.StringChecks;
import widget.IndexListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.Tag;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is the main scanning screen. Every button and popup item is routed through onClick by view
 * ID. TGC slider changes arrive through the SeekBar callbacks. Popup fields are set to null after
 * dismissal, so a null field means that popup is not showing.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    public static final int MSG_CODE_10017 = 10017;
    public static final int MSG_CODE_10018 = 10018;
    public static final int MSG_CODE_10019 = 10019;
    public static final int MSG_CODE_10020 = 10020;
    public static final int MSG_CODE_10021 = 10021;
    public static PatientRecord currentPatient;
    public static RelativeLayout imageLayout;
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
    public ImageView colorModeIcon;
    public boolean autoSave;
    public PopupWindow modePopup;
    public ImageView pdiModeIcon;
    public ImageView pwModeIcon;
    public Timer playbackTimer;
    /**
     * This holds the Wi-Fi channel number picked in the settings picker, not a list position.
     */
    public int selectedChannel;
    public View settingsView;
    public ImageView thumbnailIcon;
    public PopupWindow settingsPopup;
    public ImageView batteryIcon;
    public ImageView wifiIcon;
    public TextView cineCountText;
    public ImageView gainIcon;
    public BaseImageView2 measureView;
    public LinearLayout normalSettingsLayout;
    public ImageView depthIcon;
    public PopupWindow tgcPopup;
    public LinearLayout adminSettingsLayout;
    public View presetListView;
    public PopupWindow resetPopup;
    public PopupWindow presetPopup;
    public View dicomSettingsView;
    public StringListAdapter presetAdapter;
    public PopupWindow dicomSettingsPopup;
    public USImageButton menuButton;
    public LinearLayout localTabLayout;
    public LinearLayout storeTabLayout;
    public LinearLayout worklistTabLayout;
    public TextView statusText;
    public float touchStartY;
    public TextView localTabText;
    public PwModeDelayThread pwModeDelayThread;
    public TextView storeTabText;
    public AppCompatButton gainButton;
    public TextView worklistTabText;
    public AppCompatButton depthButton;
    public EditText localAeTitleInput;
    public AppCompatButton focusButton;
    public Timer statusTimer;
    public EditText localPortInput;
    public AppCompatButton frequencyButton;
    public EditText localHostInput;
    public AppCompatButton dynamicRangeButton;
    public ProgressBar progressBar;
    public EditText localStationInput;
    public AppCompatButton harmonicButton;
    public TextView progressText;
    public EditText storeAeTitleInput;
    public AppCompatButton steerButton;
    public ImageView resultImage;
    public EditText storeHostInput;
    public AppCompatButton baselineButton;
    public PopupWindow imagePopup;
    public EditText storePortInput;
    public ImageView dualViewIcon;
    public EditText worklistAeTitleInput;
    public LinearLayout rootLayout;
    public ImageView menuIcon;
    public Controller controller;
    public EditText worklistHostInput;
    public ImageView backIcon;
    public ImageView homeIcon;
    public View imagePopupView;
    public EditText worklistPortInput;
    public ImageView tgcIcon;
    public ImageView logoIcon;
    public PopupWindow measurePopup;
    public StringListAdapter probeAdapter;
    public ImageView captureIcon;
    public View worklistView;
    public ImageView settingsIcon;
    public ImageView recordIcon;
    public PopupWindow worklistPopup;
    public ImageView zoomIcon;
    public Button confirmButton;
    public ImageView probeIcon;
    public ImageView patientIcon;
    public Button cancelButton;
    public ImageView reportIcon;
    public ImageView dataIcon;
    public ImageView measureIcon;
    public ImageView annotationIcon;
    /**
     * This holds the last tapped worklist row. Together with lastClickTime it detects a second tap
     * within 500 ms.
     */
    public int selectedIndex;
    public LinearLayout toolLayout;
    public ImageView playIcon;
    public long lastClickTime;
    public TextView depthText;
    public ImageView stopIcon;
    public boolean worklistLoaded;
    public TextView gainText;
    public ImageView compareFreezeIcon;
    public GenericAdapter<PathItem> localFileAdapter;
    public PopupWindow passwordPopup;
    public TextView presetLabel;
    public ImageView compareCloseIcon;
    public GenericAdapter<DicomEntry> worklistAdapter;
    public EditText passwordInput;
    public LinearLayout modeLayout;
    public ImageView compareImage;
    public TextView dateLabel;
    public LinearLayout parameterLayout;
    public TextView modalityLabel;
    public LinearLayout measureLayout;
    public USInformationView informationView;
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
    public TextView modeText;
    public TextView versionText;
    public EditText filterAccessionInput;
    public RelativeLayout imageContainer;
    public StatusReceiver statusReceiver;
    public View progressView;
    public RelativeLayout controlContainer;
    public ConnectTask connectTask;
    public PopupWindow progressPopup;
    public ImageView arrowIcon;
    public LinkHandler linkHandler;
    public ImageView bModeIcon;
    public boolean frozen;
    public final int permissionRequestCode;
    public final String logTag;
    public final String savePath;
    public List<ReportBundle> cineFrames;
    public boolean playing;
    /**
     * This is the next cine frame to post during playback. It runs from 0 to cineFrames.size(),
     * and reaching the size ends playback.
     */
    public int playIndex;
    public ReportBundle currentFrame;
    public List<String> presetNames;
    public FrameWorker frameWorker;
    public final Set<String> selectedPaths;
    public List<Bitmap> thumbnails;
    public List<PathItem> localFiles;
    public List<DicomEntry> worklistEntries;
    public boolean worklistMode;
    /**
     * These counters are written by the send worker thread and reported when it finishes.
     */
    public int sendTotal;
    public int sendSuccess;
    /**
     * Together with sendInProgress, this blocks a new send while a ping or transfer is running.
     */
    public boolean pingInProgress;
    public boolean sendInProgress;
    public Handler handler;

    /**
     * This thread waits 1.5 s and then switches to PW mode, unless cancel() was called during the
     * wait.
     */
    public class PwModeDelayThread extends Thread {
        public boolean cancelled = false;

        /**
         * cancel() only sets a flag and does not interrupt the sleep. A cancelled thread still
         * runs to the end of its wait and then skips the mode change.
         */
        public void cancel() {
            cancelled = true;
        }

        @Override
        public void run() {
            super.run();
            try {
                // An interrupted sleep only logs the exception. The cancelled check below still
                // decides whether PW is set.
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

    /**
     * This dispatches on the view ID through one if-else chain. Popups built here register this
     * same listener, so their buttons come back through this method.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == AppResources.ViewIds.wifiSettingsButton) {
            startActivity(new Intent("android.settings.WIFI_SETTINGS"));

        } else if (id == AppResources.ViewIds.tgcButton) {
            View depthLayout = getLayoutInflater().inflate(AppResources.LayoutIds.tgcPopup, null, false);
            // The TGC popup is 150 dp wide. It is placed at the TGC icon's x and the root layout's
            // top y.
            tgcPopup = new PopupWindow(depthLayout, (int) (MyApplication.getDensity() * 150F), ViewGroup.LayoutParams.WRAP_CONTENT, true);
            int [] begin = new int[2];
            int [] begin2 = new int[2];
            rootLayout.getLocationInWindow(begin);
            tgcIcon.getLocationInWindow(begin2);
            tgcPopup.showAtLocation(rootLayout, 0, begin2[0], begin[1]);

            final SeekBar seekBar1 = (SeekBar) depthLayout.findViewById(AppResources.ViewIds.tgcSeekBar1);
            // Every TGC bar runs 0 to 255. Changes are reported through this activity's
            // onProgressChanged.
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
            // These aliases refer to the same SeekBar objects as seekBar2 to seekBar5, so both
            // names move the same bars.
            final SeekBar finalSeekBar2 = seekBar2;
            final SeekBar finalSeekBar3 = seekBar3;
            final SeekBar finalSeekBar4 = seekBar4;
            final SeekBar finalSeekBar5 = seekBar5;
            TextView reset = (TextView) depthLayout.findViewById(AppResources.ViewIds.tgcResetButton);
            reset.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This is the TGC midpoint: 255 / 2 is 127 in integer division.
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
            // Saved TGC values replace the layout defaults only when a TGC has been set. Bar i
            // shows getTgc(i-1), so bar 1 shows index 0.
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

            // No popup is shown when there are no presets.
            if(presetNames.size()>=1) {

                presetListView = View.inflate(this, AppResources.LayoutIds.presetPopup, null);
                int [] begin = new int[2];
                int [] begin2 = new int[2];
                rootLayout.getLocationInWindow(begin);
                presetLabel.getLocationInWindow(begin2);

                // The popup gives each preset 40 dp of height, capped at 250 dp. Three presets get
                // 120 dp, and eight would need 320 dp but get 250 dp and scroll.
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
                // Any touch on the preset view closes the popup. Returning false still lets the
                // touch reach the list.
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
            // The icon is chosen from frozen as it was before the toggle. This branch does not
            // update frozen itself.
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
            // HPRF is offered only for probe models whose name starts with "PA-3C". It forces PW
            // mode first and then sets PRF 4.
            if (AppConfig.getProbeModel().startsWith("PA-3C")) {
                if (AppConfig.getMode() != AppConfig.AppAction.PW) {
                    AppConfig.setMode(AppConfig.AppAction.PW);
                }
                AppConfig.setPrf(4);
                updateModeIcons();
                pwModeIcon.setImageResource(AppResources.DrawableIds.hprfModeOn);
            }

        } else if (id == AppResources.ViewIds.bGainButton) {
            // Gain and the other step buttons below add or subtract fixed steps with no bound
            // applied here.
            AppConfig.setBGain(AppConfig.getBGain() + 10);

        } else if (id == AppResources.ViewIds.autoButton) {
            AppConfig.setAutoMode(!AppConfig.isAutoMode());

        } else if (id == AppResources.ViewIds.focusUpButton) {
            AppConfig.focusUp();
        } else if (id == AppResources.ViewIds.focusDownButton) {
            AppConfig.focusDown();
        } else if (id == AppResources.ViewIds.flowGainUpButton) {
            // Flow gain steps by 5 in Color or PW mode only. In any other mode the button does
            // nothing.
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
            // The wall filter steps the Color setting in Color or PDI mode and the PW setting in
            // PW mode. Other modes ignore it.
            if (AppConfig.getMode() == AppConfig.AppAction.Color || AppConfig.getMode() == AppConfig.AppAction.PDI) {
                AppConfig.setColorWallFilter(AppConfig.getColorWallFilter() + 1);
            } else if (AppConfig.getMode() == AppConfig.AppAction.PW) {
                AppConfig.setPwWallFilter(AppConfig.getPwWallFilter() + 1);
            }

        } else if (id == AppResources.ViewIds.prfButton) {

            // PRF steps the PW value in PW mode and the colour PRF in Color or PDI mode.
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

                // For VesselFlow devices with probe type 8, this button switches between two PRF
                // ranges. A PRF below 4 enters vessel-flow mode with the configured "bd_PRF_flow".
                // Otherwise it leaves that mode with "bd_PRF", capped at 3.
                if (AppConfig.getProbeType() == 8) {
                    int prf = AppConfig.getPrf();
                    if (prf < 4) {
                        // The PW viewer is refreshed before the mode changes, whether it is the
                        // current view or sits inside a CompositeView.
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
                        // The non-flow PRF never goes above 3; a configured value of 5 gives 3.
                        AppConfig.setPrf(prf > 3 ? 3 : prf);
                    }
                }
            } else {
                // Other device types cycle the PRF through 0, 1, 2, 3 and back to 0, so 3 becomes
                // 0.
                int prf = AppConfig.getPrf();
                prf = (prf + 1) % 4;
                AppConfig.setPrf(prf);
            }

        } else if (id == AppResources.ViewIds.dualViewButton) {
            // The icon shows the state after the toggle. When leaving dual view, the composite
            // view is reset before the flag flips.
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
            // Clearing is skipped when there is no current view, but resultImage is emptied either
            // way.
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
            applyDeviceType(SettingsStore.getInstance(null).getDeviceType(AppConfig.getProbeModel()));

        } else if (id == AppResources.ViewIds.compareOnButton) {
            AppSettings.setCompareMode(true);
            compareImage.setVisibility(View.VISIBLE);
            compareFreezeIcon.setVisibility(View.VISIBLE);
            compareCloseIcon.setVisibility(View.VISIBLE);
            // A snapshot of the live image fills the compare view only when not frozen. When
            // frozen, the compare image is left as it was.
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
            saveImage();

        } else if (id == AppResources.ViewIds.saveCineButton) {
            saveCine();

        } else if (id == AppResources.ViewIds.applyViewButton) {
            applyView(BaseImageView2.getCurrent());

        } else if (id == AppResources.ViewIds.lineMeasureItem) {
            // Each measure item adds a new tool to measureView and then closes the measure menu.
            // The menu must be open, because measurePopup is dereferenced.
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
            TimingTool at=new TimingTool();
            measureView.addMeasure(at);
            measurePopup.dismiss();
            measurePopup=null;

        } else if (id == AppResources.ViewIds.overlayItem) {
            MeasureOverlay md=new MeasureOverlay();
            measureView.addMeasure(md);
            measurePopup.dismiss();
            measurePopup=null;

        } else if (id == AppResources.ViewIds.rulerItem) {
            RulerTool val=new RulerTool();
            measureView.addMeasure(val);
            measurePopup.dismiss();
            measurePopup=null;

        } else if (id == AppResources.ViewIds.probeItem) {
            ProbeMeasure pbm=new ProbeMeasure();
            measureView.addMeasure(pbm);
            measurePopup.dismiss();
            measurePopup=null;

        } else if (id == AppResources.ViewIds.markerItem) {
            MarkerTool mrt=new MarkerTool();
            measureView.addMeasure(mrt);
            measurePopup.dismiss();
            measurePopup=null;

        } else if (id == AppResources.ViewIds.volumeItem) {
            VolumeTool volt=new VolumeTool();
            measureView.addMeasure(volt);
            measurePopup.dismiss();
            measurePopup=null;

        } else if (id == AppResources.ViewIds.depthItem) {
            DepthMeasure dpt=new DepthMeasure();
            measureView.addMeasure(dpt);
            measurePopup.dismiss();
            measurePopup=null;

        } else if (id == AppResources.ViewIds.deleteMeasureItem) {
            // Nothing is deleted and the menu stays open when the current view has no measurement.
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
            PeakTool ptt=new PeakTool();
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
            // Curve, peak and SD are only filled in when the current frame carries "pw_data".
            // Without it the tool is still added, just with no curve.
            if(currentFrame.header.data.containsKey("pw_data")){
                PwData pwData = (PwData) currentFrame.header.data.get("pw_data");
                // The PW parameters stored with the frame are applied before any curve is built
                // from that frame's samples.
                DeviceManager.getInstance().applyPwParams(pwData.params);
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
                // A baseline of 2 leaves the reordered data as it is. Any other baseline rotates
                // it by the baseline value before the curve is built.
                if (rotate != 2) {
                    tmpData = ArrayRotator.shift(tmpData, tmpData.length, rotate);
                }
                // The curve size is 32 samples per baseline step. Baseline 1 gives 32, baseline 2
                // gives 64 and baseline 3 gives 96. Baseline 4 gives 128, which is pulled back to
                // 127 so the size stays below the 128-sample line length.
                int tmpSize = 32 * rotate;
                if (tmpSize == 128) {
                    tmpSize = 127;
                }
                int[] curve = VesselFlow.GenCurve(tmpData, tmpData.length, tmpSize);
                int [] result = null;
                // result stays null when GenCurve returns null, and the tool then gets a null
                // curve. Otherwise the tool receives a fresh copy rather than the returned array.
                if (curve != null) {
                    result = new int[curve.length];
                    System.arraycopy(curve, 0, result, 0, curve.length);
                }
                svt.setCurve(result);
                // findPeak and findSD take no input, so they read whatever state the GenCurve call
                // just above left behind. They must stay after it.
                svt.setPeak(VesselFlow.findPeak());
                svt.setSd(VesselFlow.findSD());
            }

            measureView.addMeasure(svt);
            measurePopup.dismiss();
            measurePopup=null;

        } else if (id == AppResources.ViewIds.flowItem) {
            FlowTool flt=new FlowTool();
            measureView.addMeasure(flt);
            measurePopup.dismiss();
            measurePopup=null;

        } else if (id == AppResources.ViewIds.spectrumItem) {
            SpectrumTool stt=new SpectrumTool();
            int[] result = null;
            // This has the same preparation as the velocity tool, but no PW parameters are applied
            // and no peak or SD is read. result stays null without "pw_data".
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
                // A baseline of 2 means no rotation. The size rule below is the same one the
                // velocity tool uses: 32 per step, with 128 pulled back to 127.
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
            ReferenceLine rdpdpw=new ReferenceLine();
            measureView.addMeasure(rdpdpw);
            measurePopup.dismiss();
            measurePopup=null;

        } else if (id == AppResources.ViewIds.scanMarkerItem) {
            // A scan marker is built only for CircleData frames, one value per trace sample in
            // order. The menu is closed in every case.
            if (currentFrame.data instanceof CircleData) {
                ScanMarker rdct=new ScanMarker();
                // The marker is sized to the root layout's current width.
                rdct.setViewWidth(rootLayout.getWidth());
                ArrayList<CircleData.Sample> list = ((CircleData) currentFrame.data).trace.getSamples();
                for (int i = 0; i < list.size(); i++) {
                    rdct.addValue(list.get(i).getValue());
                }
                measureView.addMeasure(rdct);
            }
            measurePopup.dismiss();
            measurePopup=null;

        } else if (id == AppResources.ViewIds.pwScanItem) {
            if (currentFrame.data instanceof CircleData) {
                PwScanTool prdct=new PwScanTool();
                prdct.setViewWidth(rootLayout.getWidth());
                ArrayList<CircleData.Sample> list = ((CircleData) currentFrame.data).trace.getSamples();
                for (int i = 0; i < list.size(); i++) {
                    prdct.addValue(list.get(i).getValue());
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
                    // If the last frame was already reached, playback restarts from frame 0.
                    // Otherwise it resumes at playIndex.
                    if (playIndex >= cineFrames.size() - 1) {
                        playIndex = 0;
                    }
                    playing = true;
                    // The timer task runs on a Timer thread. It touches views only through handler
                    // messages and only changes fields directly.
                    updatePlayButton();
                    // The tick period is 1000 ms divided by the frame rate, using integer
                    // division: 25 fps gives 40 ms and 30 fps gives 33 ms. The frame rate must be
                    // non-zero.
                    int tans = 1000 / getFrameRate();
                    TimerTask task = new TimerTask() {
                        @Override
                        public void run() {
                            // Once the index runs past the end, the timer is cancelled and
                            // dropped, playing is cleared, and the index is left on the last
                            // frame. Only then is MSG_PLAYBACK_FINISHED posted.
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
                                // Message 10001 carries the frame index to show. The index is
                                // advanced only after the message is queued, so every frame from
                                // playIndex to the end is sent once.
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
                    // The first frame is posted after 20 ms, then one every tans ms.
                    playbackTimer.schedule(task, 20, tans);
                }
            }
        } else if (id == AppResources.ViewIds.textButton) {
            TextAnnotation analal=new TextAnnotation();
            measureView.addMeasure(analal);
        } else if (id == AppResources.ViewIds.arrowButton) {
            ArrowLine arl = new ArrowLine();
            measureView.addMeasure(arl);
        } else if (id == AppResources.ViewIds.measureButton) {
            showMeasureMenu();
        } else if (id == AppResources.ViewIds.settingsButton) {
            settingsView = View.inflate(this, AppResources.LayoutIds.settingsPopup, null);
            settingsPopup = new PopupWindow(settingsView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            settingsPopup.showAtLocation(rootLayout, Gravity.CENTER, 0, 0);

            // The settings popup's buttons are routed back into this same onClick.
            settingsView.findViewById(AppResources.ViewIds.settingsCloseButton).setOnClickListener(this);

            settingsView.findViewById(AppResources.ViewIds.channelApplyButton).setOnClickListener(this);
            LoopView loopView = (LoopView)settingsView.findViewById(AppResources.ViewIds.channelPicker);
            cineCountText = (TextView) settingsView.findViewById(AppResources.ViewIds.cineCountText);
            settingsView.findViewById(AppResources.ViewIds.cineCountUpButton).setOnClickListener(this);
            settingsView.findViewById(AppResources.ViewIds.cineCountDownButton).setOnClickListener(this);
            cineCountText.setText(AppConfig.cineLoopCount + "");

            Switch switc1 = (Switch) settingsView.findViewById(AppResources.ViewIds.showInfoSwitch);
            // Patient information is shown by default when no preference has been stored.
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
            // The sound switch is shown only when the device offers a sound option, though its
            // state is always loaded.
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
            // Needle settings appear only for probe models starting with "SL-5P" or "SL-6P".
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
                    // Visibility follows the stored setting that was just written, not the switch
                    // argument.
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
            // The channel picker is filled only while a device is connected. Otherwise it is left
            // empty.
            if (deviceConnected) {

                int channel = AppConfig.getWifiChannel();

                // The order of datalist is the order shown in the picker, and the position lookup
                // below depends on it.
                List<String> datalist = new ArrayList<>();

                // is5G controls the eight 5G channels from 40 up. Channel 36 has its own check.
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
                // The 2.4G channels 1 to 13 always come last, after any 5G rows. List positions
                // depend on whether channel 36 and the other 5G channels are offered.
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

                loopView.setListener(new IndexListener() {
                    @Override
                    public void onIndexSelected(int index) {
                        String tmp = datalist.get(index);
                        // "CHANNEL " is 8 characters, so the text after it is the bare number; "5G
                        // CHANNEL 149" yields 149. selectedChannel therefore holds a channel
                        // number, not a list index. That is what the apply button compares against
                        // getWifiChannel().
                        String s = tmp.substring(tmp.indexOf("CHANNEL ") + 8);
                        setSelectedChannel(MainActivity.this, Integer.parseInt(s));
                    }
                });
                loopView.setItems(datalist);
                loopView.setTextSize(18F);
                loopView.initView();

                loopView.setChannelInfo(is5G, channel);
                // The picker is 0-based, so the 1-based position from above is reduced by one.
                loopView.setInitPosition(channel - 1);
            }

        } else if (id == AppResources.ViewIds.resetSettingsButton) {
            // The settings popup is closed before the reset confirmation opens, so only one of the
            // two is ever showing.
            settingsPopup.dismiss();
            settingsPopup = null;
            View v1 = View.inflate(this, AppResources.LayoutIds.resetConfirmDialog, null);
            resetPopup = new PopupWindow(v1, (int) (MyApplication.getDensity() * 300F), ViewGroup.LayoutParams.WRAP_CONTENT, true);
            resetPopup.showAtLocation(rootLayout, Gravity.CENTER, 0, 0);

            // A touch that reaches the confirmation view itself closes it. Returning false lets
            // the touch continue.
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
            // Settings are reset before the confirmation closes. Cancel only closes it.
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

            // Only an exact, case-sensitive match of the typed text shows the admin layout and
            // closes the password popup. Any other input leaves the popup open and shows a toast.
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
            // The dialog pans instead of resizing when the keyboard opens.
            dicomSettingsPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            dicomSettingsPopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
            dicomSettingsPopup.setTouchable(true);
            // A background drawable is set so that outside-touch handling takes effect on the
            // popup.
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
                        // Returning true consumes touches outside the dialog, so they never
                        // dismiss it. The dialog closes through its close button. Touches inside
                        // fall through to the dialog.
                        return true;
                    }
                    return false;
                }
            });
            dicomSettingsPopup.showAtLocation(rootLayout, Gravity.CENTER, 0, 0);
            // Every field is written back to DicomConfig on dismissal, however the popup was
            // closed. Ports are stored as the raw text typed in. The inputs read here are all
            // assigned further down in this same branch before the popup can close.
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

            // Each field is filled from DicomConfig when the dialog opens, so reopening shows the
            // last saved values.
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
                        // The check runs when focus leaves the field. The error background is put
                        // back to normal after 2000 ms, whether or not the text was corrected.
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

            // The selected tab gets the tab background. The others have none and use that same
            // colour for their text.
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
        } else if (id == AppResources.ViewIds.cineCountUpButton) {

            // The cine loop count steps only through 100, 200, 500 and 1000. Up at 1000 keeps
            // 1000, and any other stored value is left unchanged. The value is persisted either
            // way.
            if (AppConfig.cineLoopCount == 100) {
                AppConfig.cineLoopCount = 200;
            } else if (AppConfig.cineLoopCount == 200) {
                AppConfig.cineLoopCount = 500;
            } else if (AppConfig.cineLoopCount == 500) {
                AppConfig.cineLoopCount = 1000;
            }
            PreferenceStore.getInstance(null).putInt("cine_loop_count",AppConfig.cineLoopCount);
            cineCountText.setText(AppConfig.cineLoopCount + "");

        } else if (id == AppResources.ViewIds.cineCountDownButton) {

            // Down mirrors up: 1000 to 500 to 200 to 100. At 100, or at any value off the ladder,
            // the count does not change.
            if (AppConfig.cineLoopCount == 1000) {
                AppConfig.cineLoopCount = 500;
            } else if (AppConfig.cineLoopCount == 500) {
                AppConfig.cineLoopCount = 200;
            } else if (AppConfig.cineLoopCount == 200) {
                AppConfig.cineLoopCount = 100;
            }
            PreferenceStore.getInstance(null).putInt("cine_loop_count",AppConfig.cineLoopCount);
            cineCountText.setText(AppConfig.cineLoopCount + "");

        } else if (id == AppResources.ViewIds.channelApplyButton) {
            Toast toast = null;
            if (deviceConnected) {
                // selectedChannel only changes when the picker reports a selection. If the picker
                // was never moved, the value left from earlier is compared here.
                if (AppConfig.getWifiChannel() == selectedChannel ) {
                    toast = Toast.makeText(this, getString(AppResources.StringIds.channelUnchanged), Toast.LENGTH_LONG);
                } else {
                    toast = Toast.makeText(this, getString(AppResources.StringIds.channelChanged), Toast.LENGTH_LONG);
                    AppConfig.setWifiChannel(selectedChannel);
                }
            } else {
                toast = Toast.makeText(this, getString(AppResources.StringIds.deviceNotConnected), Toast.LENGTH_LONG);
            }

            // Exactly one of the three branches above has assigned toast, so it is never null
            // here.
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();

            // The settings popup is closed whatever the outcome of the channel change.
            if (settingsPopup != null) {
                settingsPopup.dismiss();
                settingsPopup = null;
            }
        } else if (id == AppResources.ViewIds.dataButton) {
            Intent dataIntent = new Intent(this, DataActivity.class);
            startActivity(dataIntent);

        } else if (id == AppResources.ViewIds.patientButton) {

            Intent intent = new Intent(this, PatientActivity.class);
            // The current patient goes to the patient screen, and its result comes back under
            // REQUEST_PATIENT.
            intent.putExtra("Patient", currentPatient);
            startActivityForResult(intent, REQUEST_PATIENT);

        } else if (id == AppResources.ViewIds.reportButton) {

            Intent timingIntent = new Intent(this, ReportActivity.class);
            startActivity(timingIntent);

        } else if (id == AppResources.ViewIds.worklistButton) {
            worklistView = View.inflate(this, AppResources.LayoutIds.worklistDialog, null);
            // The worklist popup is 350 dp wide.
            int width = (int) (MyApplication.getDensity() * 350F);
            worklistPopup = new PopupWindow(worklistView, width, ViewGroup.LayoutParams.WRAP_CONTENT, true);

            worklistPopup.setTouchable(true);

            // A background drawable is set so that outside-touch handling takes effect on the
            // popup.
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
                        // As in the DICOM dialog, an outside touch is consumed so it cannot
                        // dismiss the popup. Touches inside return false and reach the list.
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

            filterIdInput.setText(DicomConfig.getWorklistFilterId());
            filterNameInput.setText(DicomConfig.getWorklistFilterName());
            filterDateInput.setText(DicomConfig.getWorklistFilterDate());
            filterModalityInput.setText(DicomConfig.getWorklistFilterModality());
            filterAccessionInput.setText(DicomConfig.getWorklistFilterAccession());

            // The local search and send buttons belong to the local tab. The worklist search and
            // OK buttons belong to the worklist tab. The tab handlers switch them between visible
            // and GONE.
            final TextView pat = (TextView) worklistView.findViewById(AppResources.ViewIds.localSearchButton);
            pat.setOnClickListener(this);
            final TextView hos = (TextView) worklistView.findViewById(AppResources.ViewIds.sendButton);
            hos.setOnClickListener(this);

            final TextView search = (TextView) worklistView.findViewById(AppResources.ViewIds.worklistSearchButton);
            search.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Earlier results are dropped before every search, even if the search stops
                    // early below.
                    getWorklistEntries(MainActivity.this).clear();

                    String patientId = getFilterIdInput(MainActivity.this).getText().toString();
                    String patientName = getFilterNameInput(MainActivity.this).getText().toString();
                    String date = getFilterDateInput(MainActivity.this).getText().toString();
                    String modality = getFilterModalityInput(MainActivity.this).getText().toString();
                    String accession = getFilterAccessionInput(MainActivity.this).getText().toString();

                    // This check runs before the progress popup is created, so an unset server
                    // never leaves a progress popup behind.
                    if(DicomConfig.queryHost.isEmpty()){
                        AppCompatActivity activity = MainActivity.this;
                        Toast.makeText(activity, activity.getResources().getString(AppResources.StringIds.serverNotSet), Toast.LENGTH_LONG).show();
                        return;
                    }
                    setProgressView(MainActivity.this, View.inflate(MainActivity.this, AppResources.LayoutIds.progressDialog, null));
                    int timeout = 0;
                    // The progress popup is created non-focusable, so it does not take focus from
                    // the worklist popup under it.
                    setProgressPopup(MainActivity.this, new PopupWindow(getProgressView(MainActivity.this), ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false));
                    getProgressPopup(MainActivity.this).showAtLocation(getRootLayout(MainActivity.this), Gravity.CENTER, 0, 0);

                    try {
                        // timeout holds the parsed query port and stays 0 if queryPort is not a
                        // number.
                        timeout = Integer.parseInt(DicomConfig.queryPort);
                    } catch (Exception e) {

                    }
                    final int port = timeout;
                    new Thread(){
                        @Override
                        public void run(){
                            super.run();
                            // The ping runs off the UI thread. pingInProgress is set around it so
                            // the send button ignores taps meanwhile.
                            setPingInProgress(MainActivity.this, true);
                            PingRunner.PingResult pr = PingRunner.ping(DicomConfig.queryHost);
                            // The host counts as unreachable only when ping exits non-zero and
                            // either printed nothing or reports 100% packet loss. A non-zero exit
                            // with partial loss still lets the query go ahead.
                            boolean unreachable = pr.exitCode != 0 && (pr.output.isEmpty() || pr.output.indexOf("100% packet loss") != -1);
                            setPingInProgress(MainActivity.this, false);
                            if(unreachable) {
                                Message msg2 = new Message();
                                msg2.what = MSG_PING_FAILED;
                                msg2.obj = pr;
                                MainActivity.this.handler.sendMessage(msg2);
                                return;
                            }

                            // The query's results arrive through WorklistCallback. Nothing is
                            // posted from here on success.
                            DicomConfig.queryWorklist(MainActivity.this, DicomConfig.queryHost, port, DicomConfig.queryAeTitle, DicomConfig.getLocalAeTitle(), patientId, patientName, date, modality, accession, new WorklistCallback());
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

                    // Switching to the worklist tab first saves the current field text as study
                    // filters, without modality, and then loads the worklist filters into the same
                    // fields.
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

                    // Worklist selections are cleared whenever the worklist tab is shown again.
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

                    // Switching to local files saves the current fields, including modality, as
                    // worklist filters. It then loads the study filters and reloads the local list
                    // with them.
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

                    // INVISIBLE rather than GONE keeps the modality row's space, so the dialog
                    // layout does not shift between tabs.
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

                    // Only the file name after the last '/' is shown. A path without '/' is shown
                    // whole.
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

            worklistAdapter = new GenericAdapter<DicomEntry>(this) {
                @Override
                public void bindView(SparseViewHolder viewHolder, DicomEntry item) {

                    if (item != null && item.attributes != null) {

                        Attributes d = item.attributes;
                        Sequence scheduledSequence = d.getSequence(Tag.ScheduledProcedureStepSequence);
                        // Each entry is expected to carry a ScheduledProcedureStepSequence with at
                        // least one item. The date and physician come from the first item only.
                        String date = scheduledSequence.get(0).getString(Tag.ScheduledProcedureStepStartDate);
                        String patientId = d.getString(Tag.PatientID);
                        String patientName = d.getString(Tag.PatientName);
                        String physician = scheduledSequence.get(0).getString(Tag.ScheduledPerformingPhysicianName);

                        // The row title joins date, patient ID, name and physician with
                        // underscores. An absent attribute appears as "null" in the text.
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
            // The popup always opens on the worklist list, whichever tab was shown last time.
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
                            openWorklistEntry(MainActivity.this, getWorklistEntries(MainActivity.this).get(position));
                        } else {
                            setSelectedIndex(MainActivity.this, position);
                            // A tap toggles the row's selection. If the row has attributes, every
                            // other row is deselected, which keeps a single worklist selection.
                            // Rows without attributes leave the others as they are.
                            getWorklistEntries(MainActivity.this).get(position).selected = !getWorklistEntries(MainActivity.this).get(position).selected;
                            if (getWorklistEntries(MainActivity.this).get(position).attributes != null) {
                                for (int i = 0; i < getWorklistEntries(MainActivity.this).size(); i++) {
                                    if (i != position) {
                                        getWorklistEntries(MainActivity.this).get(i).selected = false;
                                    }
                                }
                            }
                            // The click time is stored only on the select path, so the double-tap
                            // check measures from the previous single tap.
                            setLastClickTime(MainActivity.this, System.currentTimeMillis());
                            getWorklistAdapter(MainActivity.this).notifyDataSetChanged();
                        }
                    } else {
                        if (position > getLocalFiles(MainActivity.this).size()) {
                            return;
                        }

                        // Local files allow any number of selected rows. A tap only flips the
                        // tapped one.
                        getLocalFiles(MainActivity.this).get(position).selected = !getLocalFiles(MainActivity.this).get(position).selected;
                        getLocalFileAdapter(MainActivity.this).notifyDataSetChanged();
                    }
                }
            });

            // On dismissal the fields are saved to whichever filter set matches the current tab.
            // Any progress popup still showing is closed.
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

            // The local list is emptied and redrawn before the search, so old rows are not shown
            // while it runs.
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
            // The first selected entry is applied and the loop stops. The toast appears only if
            // the list is empty or the last row is reached with nothing selected.
            for (int i = 0; i < worklistEntries.size(); i++) {
                if (worklistEntries.get(i).selected) {
                    applyWorklistEntry(worklistEntries.get(i));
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

            // Only an empty host stops the send with a toast. An empty port falls through to the
            // port parse below, which leaves it at 0.
            if (host.isEmpty() || portText.isEmpty()) {

                if (host.isEmpty()) {
                    Toast.makeText(this, getResources().getString(AppResources.StringIds.serverNotSet), Toast.LENGTH_LONG).show();
                    return;
                }
            }

            // The progress popup is created non-focusable.
            progressView = View.inflate(this, AppResources.LayoutIds.progressDialog, null);
            progressPopup = new PopupWindow(progressView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
            progressPopup.showAtLocation(rootLayout, Gravity.CENTER, 0, 0);

            int timeout = 0;

            try {
                // timeout holds the parsed port. It stays 0 when the port text is empty or not a
                // number.
                timeout = Integer.parseInt(portText);

            } catch (Exception e) {
            }
            // The counters are reset on the UI thread before the worker starts. The worker then
            // only adds to them.
            sendTotal = 0;
            sendSuccess = 0;
            final int port = timeout;

            new Thread() {
                @Override
                public void run() {
                    super.run();
                    setPingInProgress(MainActivity.this, true);
                    PingRunner.PingResult pr = PingRunner.ping(host);

                    // This is the exact negation of the worklist check: exit code 0, or non-empty
                    // output without "100% packet loss". Because && binds tighter than ||, it
                    // reads as exit==0 || (non-empty && no total loss).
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

                    // Only rows marked selected are sent, one after another on this worker thread.
                    // sendTotal counts the attempts and sendSuccess counts the sends that returned
                    // true.
                    for (int i = 0; i < getLocalFiles(MainActivity.this).size(); i++) {
                        PathItem pi = getLocalFiles(MainActivity.this).get(i);
                        if (!pi.selected) continue;
                        setSendTotal(MainActivity.this, getSendTotal(MainActivity.this) + 1);
                        String siuid = pi.path;
                        // Only the part after the last '/' of the stored path is handed to
                        // sendFile. A path without '/' is passed whole, because lastIndexOf gives
                        // -1 and substring starts at 0.
                        siuid = siuid.substring(siuid.lastIndexOf("/") + 1);
                        if (DicomConfig.sendFile(MainActivity.this, host, port, storeAet, aet, siuid)) {
                            // The file is recorded in DcmRegistry only after a successful send and
                            // only when mark-sent is switched on.
                            if (DicomConfig.isMarkSent()) {
                                DcmRegistry.getInstance(null).add(siuid);
                            }
                            setSendSuccess(MainActivity.this, getSendSuccess(MainActivity.this) + 1);
                        }
                    }

                    ConnectResult cr = new ConnectResult();
                    cr.total = getSendTotal(MainActivity.this);
                    cr.succeeded = getSendSuccess(MainActivity.this);
                    // failed is derived, not counted. For example, 5 selected with 3 successes
                    // reports 2 failed.
                    cr.failed = getSendTotal(MainActivity.this) - getSendSuccess(MainActivity.this);

                    // The summary goes to the UI through the handler because this runs on a
                    // background thread.
                    Message msg = new Message();
                    msg.what = MSG_SEND_RESULT;
                    msg.obj = cr;
                    MainActivity.this.handler.sendMessage(msg);
                }
            }.start();
        }
    }
}
