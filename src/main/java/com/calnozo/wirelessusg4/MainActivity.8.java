package com.calnozo.wirelessusg4;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import com.calnozo.wirelessusg4.view.BaseImageView;
import com.calnozo.wirelessusg4.view.BaseImageView2;
import com.calnozo.wirelessusg4.view.CompositeView;
import com.calnozo.wirelessusg4.view.PwDscorViewer;
import com.calnozo.wirelessusg4.view.PwViewer;

import app.ui.adapter.DicomEntry;
import adapter.FileAdapter;
import connection.ConnectionController;
import dicom.DicomCallback;
import factory.ViewFactory;
import app.model.PatientRecord;
import app.model.ReportBundle;
import records.DicomRecord;
import records.RecordDao;
import settings.SettingsStore;
import app.wifi.stream.DeviceManager;
import app.wifi.stream.WifiSsidMonitor;
import app.dicom.BitmapUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dcm4che3.data.Attributes;
import org.json.JSONException;
import org.json.JSONObject;

import app.probe.DefaultSensor;
import app.probe.DeviceBase;
import app.probe.ModuleKey;
import app.probe.ObservableStates;
import app.probe.PrinterManager;
import app.probe.Properties;
import probe.Status;

import app.dsc.BData;
import dsc.Frame;
import app.dsc.PwData;
import app.dsc.ScanBuffer;

public class MainActivity extends AppCompatActivity implements View.OnClickListener , SeekBar.OnSeekBarChangeListener {
    public static PatientRecord currentPatient;
    public static RelativeLayout root;
    public static final int ACTION_ID_2 = 10002;
    public View _view;
    public boolean connecting;
    public PopupWindow activePopup;
    public ImageView backIcon;
    public ImageView captureIcon;
    public ImageView recordIcon;
    public BaseImageView2 mainView;
    public ImageView repeatIcon;
    public ImageView layerIcon;
    public PopupWindow infoPopup;
    public USImageButton focusButton;
    public FileAdapter fileAdapter;
    public PopupWindow listPopup;
    public USImageButton colorButton;
    public LinearLayout controlPanel;
    public FrameLayout contentFrame;
    public TextView titleText;
    public TextView headerText;
    public TextView hintText;
    public GridLayout gridLayout;
    public DelayThread delayedPingThread;
    public AppCompatButton actionButton;
    // Set when colour data arrives; the first PW frames after that are blanked
    public boolean colorWarmup;
    public int retryCount;
    public ProgressBar progressBar;
    public TextView progressLabel;
    public ImageView focusIcon;
    public PopupWindow editPopup;
    public ImageView anchorImage;
    public ImageView depthIcon;
    public ConnectionController bitmapLoader;
    public ImageView scrollIcon;
    public ImageView deviceIcon;
    public PopupWindow depthPopup;
    public ImageView statusIcon;
    public PopupWindow menuPopup;
    public ImageView batteryIcon;
    public Button actionButton2;
    public ImageView zoomIcon;
    public ImageView colorIcon;
    public TextView labelText;
    public LinearLayout bottomPanel;
    public ImageView freezeIcon;
    public LinearLayout buttonLayout;
    public TextView depthLabel;
    public TextView deviceNameText;
    public EditText searchInput;
    public TextView durationText;
    public TextView elapsedText;
    public TextView averageText;
    public TextView cursorText;
    public ConnectionListener connectionListener;
    public DeviceListener connectionCallback;
    public PopupWindow settingsPopup;
    public final String KEY_IMAGE_INDEX;
    public final Set<String> checkedPaths;
    public boolean repeatReverse;
    public int hideDelay;
    public Handler uiHandler;

    /**
     * This class reacts to probe events from PrinterManager. All view changes are posted with
     * runOnUiThread, while the frame history and AppConfig are updated on the calling thread.
     */
    public class DeviceListener implements PrinterManager.Listener {
        @Override
        public void onPropertiesChanged(Map<String, Object> map) {
        }

        @Override
        public void onKeysChanged(List<String> keys) {
            // A new transducer: store its key without the "_PA" suffix and reload its presets
            if (keys.contains(DeviceBase.SystemItem.TRANSDUCER.toString())) {
                String baseKey = AppConfig.getProbeKey();
                // This cuts from the first "_PA" onward. For example, "ABC_PA1" becomes "ABC". A
                // key without "_PA" is stored unchanged.
                if (baseKey.contains("_PA")) {
                    baseKey = baseKey.substring(0, baseKey.indexOf("_PA"));
                }
                AppConfig.setProbeKey(baseKey);
                // This copy is captured by the runnable below.
                String probeKey = baseKey;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MainActivity.resetState(MainActivity.this);

                        String defaultPreset = SettingsStore.getInstance(null).getDefaultPreset(probeKey);
                        List<String> versionCount = SettingsStore.getInstance(null).getPresetNames(probeKey);

                        // Both the preset names and a default preset are required. Otherwise the
                        // preset label is hidden and disabled.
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
                // This locks the set itself, so it stays consistent with other code that
                // synchronizes on the same set. A "harmonic" key is recorded only while harmonic
                // is enabled.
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
        public void onFrame(Frame frame) {
            ReportBundle item = new ReportBundle(frame);
            // Every frame is expected to carry "b_data". Once an image exists, the raw buffer is
            // dropped so stored items keep only the image.
            BData bData = (BData) frame.data.get("b_data");
            if (bData.imageData != null) {
                bData.rawData = null;
            }
            // This caps the history at AppConfig.maxFrames. The oldest item is removed before the
            // new one is added further down.
            if (MainActivity.getItems(MainActivity.this).size() >= AppConfig.maxFrames) {
                MainActivity.getItems(MainActivity.this).remove(0);
            }
            // Colour data restarts the warm-up counter from zero on every such frame.
            if (frame.data.containsKey("color_data")) {
                MainActivity.setColorCount(MainActivity.this, 0);
                MainActivity.this.colorWarmup = true;
            }
            if (frame.data.containsKey("pw_data") || AppConfig.isColorEnabled()) {
                int maxLevel;
                if (frame.model.equals("DW-L1S")) {
                    maxLevel = 1;
                } else {
                    maxLevel = 3;
                }
                // A level above the model's maximum is clamped, and this frame is dropped before
                // it reaches the history. For example, level 4 on a model other than DW-L1S
                // becomes 3. If the oldest item was already removed above, the history shrinks by
                // one.
                if (AppConfig.getLevel() > maxLevel) {
                    AppConfig.setLevel(maxLevel);
                    return;
                }
            }
            if (frame.data.containsKey("pw_data")) {
                PwData pwData = (PwData) frame.data.get("pw_data");
                // Params must be set before processLine so that the line is processed with this
                // frame's parameters.
                DeviceManager.getInstance().setParams(pwData.params);
                // During warm-up the first 15 PW frames get zero-filled arrays of the same length,
                // so downstream sizes are unchanged. The 16th frame clears the history, resets
                // DeviceManager, ends warm-up and is then processed as received.
                if (MainActivity.this.colorWarmup) {
                    if (MainActivity.getColorCount(MainActivity.this) < 15) {
                        pwData.lineData = new byte[pwData.lineData.length];
                        pwData.auxData = new byte[pwData.auxData.length];
                        MainActivity.setColorCount(MainActivity.this, MainActivity.getColorCount(MainActivity.this) + 1);
                    } else {
                        MainActivity.getItems(MainActivity.this).clear();
                        DeviceManager.getInstance().reset();
                        MainActivity.this.colorWarmup = false;
                    }
                }
                item.payload = DeviceManager.getInstance().processLine(pwData.lineData);
            }
            MainActivity.getItems(MainActivity.this).add(item);
            MainActivity.setCurrentItem(MainActivity.this, item);
            MainActivity.setCurrentIndex(MainActivity.this, MainActivity.getItems(MainActivity.this).size() - 1);
            // The runnable reads the current item and index when it runs, not when it was posted.
            // A newer frame arriving in between is shown in place of this one.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MainActivity.getInfoView(MainActivity.this).update(MainActivity.getCurrentItem(MainActivity.this).info);
                    MainActivity.showItem(MainActivity.this, MainActivity.getCurrentItem(MainActivity.this), 1,
                            MainActivity.getCurrentIndex(MainActivity.this) + 1, true);
                }
            });
        }

        @Override
        public void onStatus(Status value) {
        }

        @Override
        public void onLiveChanged(boolean isActive) {
            MainActivity.setBusy(MainActivity.this, isActive);
            // Going live while frozen only resumes an enabled sweep. The view and UI updates below
            // are skipped.
            if (MainActivity.isFreezed(MainActivity.this) && isActive) {
                if (AppConfig.isSweepEnabled()) {
                    AppConfig.resumeSweep();
                }
                return;
            }
            // In colour mode go live in colour, then switch to PW after a delay
            if (isActive && AppConfig.isColorEnabled()) {
                AppConfig.setAction(AppConfig.AppAction.Color);
                // Only the flag is set on the old thread. It still sleeps but will not switch to
                // PW. This keeps at most one pending switch active.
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
                        MainActivity.this.updateLiveUi(true);
                        MainActivity.this.setFreezeControlsVisible(false);
                    } else {
                        MainActivity.this.setFreezeControlsVisible(true);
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
                                                // bd_PRF is stored as a string in the preset. A
                                                // missing key falls back to PRF 3.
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
        public void onConnectionChanged(boolean isActive, DefaultSensor module) {
            // The order matters: AppConfig is reset first, then the sensor is applied on connect,
            // and only then are views refreshed and DeviceManager reset and reconfigured.
            MainActivity.setPause(MainActivity.this, isActive);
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
                        // Each connect attaches a newly created root view to the surface
                        // container.
                        BaseImageView2.attachRoot(MainActivity.getSurfaceContainer(MainActivity.this), ViewFactory.createRootView(MainActivity.this));
                        ModuleKey state = module.getState();
                        if (state == null) {
                            MainActivity.getProbeLabel(MainActivity.this).setText("");
                        } else {
                            // Presets are looked up with the probe key already stored. The state's
                            // name is written to AppConfig only after this.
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
                            String transducerKey = state.getName();
                            // The stored key never keeps a "_PA" suffix, the same rule as in
                            // onKeysChanged.
                            AppConfig.setProbeKey(transducerKey.contains("_PA") ? transducerKey.substring(0, transducerKey.indexOf("_PA"))
                                    : transducerKey);
                        }
                        // A FlagSetting live property disables the live icon. Nothing here
                        // re-enables it.
                        if ((Properties.LiveProperty) module.getProperty(DeviceBase.SystemItem.LIVE.toString()) instanceof ObservableStates.FlagSetting) {
                            MainActivity.getLiveIcon(MainActivity.this).setEnabled(false);
                        }
                    } else {
                        MainActivity.getProbeLabel(MainActivity.this).setText("");
                        MainActivity.getProbeLabel(MainActivity.this).setEnabled(true);
                        MainActivity.setPause(MainActivity.this, false);
                        MainActivity.setBusy(MainActivity.this, false);
                        MainActivity.getFileNames(MainActivity.this).clear();
                        MainActivity.getFileAdapter(MainActivity.this).notifyDataSetChanged();
                        MainActivity.getPresetLabel(MainActivity.this).setEnabled(false);
                        MainActivity.getPresetLabel(MainActivity.this).setVisibility(View.INVISIBLE);
                        // Disconnecting leaves the probe key empty, together with the cleared
                        // preset list.
                        AppConfig.setProbeKey("");
                    }
                    MainActivity.resetState(MainActivity.this);
                }
            });
        }
    }

    // Switches the action to PW after 1.5 s unless cancelled first
    public class DelayThread extends Thread {
        public boolean cancelled = false;

        public void cancel() {
            cancelled = true;
        }

        @Override
        public void run() {
            super.run();
            try {
                // An interrupt only logs. The switch to PW still happens unless cancel() was
                // called.
                Thread.sleep(1500L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (!cancelled) {
                AppConfig.setAction(AppConfig.AppAction.PW);
            }
        }
    }

    public class ImageExporter {
        /**
         * This returns null for an index outside the history. It renders the item into the root
         * view, so it touches views and must run on the UI thread.
         */
        public Bitmap renderThumbnail(int idx, int width, int height) {
            if (idx >= 0 && idx < MainActivity.getItems(MainActivity.this).size()) {
                int number = MainActivity.getItems(MainActivity.this).size();
                ReportBundle saved = (ReportBundle) MainActivity.getItems(MainActivity.this).get(idx);
                MainActivity.showItem(MainActivity.this, saved, 2, idx + 2, false);
                Bitmap raw = BitmapUtil.captureView(MainActivity.root);
                Matrix matrix = new Matrix();
                // Scale factors map the root size to the requested size. For example, a 1080×1920
                // root with 270×480 requested gives 0.25 on each axis.
                matrix.setScale((float) width / MainActivity.root.getWidth(), (float) height / MainActivity.root.getHeight());
                Bitmap scaled = Bitmap.createBitmap(raw, 0, 0, MainActivity.root.getWidth(), MainActivity.root.getHeight(),
                        matrix, false);
                MainActivity.getProgressLabel(MainActivity.this).setVisibility(View.VISIBLE);
                MainActivity.getProgressBar(MainActivity.this).setVisibility(View.VISIBLE);
                // Integer percentage of items done. For example, idx 0 of 3 gives 33%, and idx 2
                // of 3 gives 100%.
                MainActivity.getProgressLabel(MainActivity.this).setText((idx + 1) * 100 / number + "%");
                return scaled;
            }
            return null;
        }

        public void saveStudy(String name, String ext) {
            // currentPatient and its code and name must be non-null. An empty code uses "movies"
            // as the folder base. A non-empty name is appended, so "P01" with a name gives
            // "P01_<name>".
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
            // Age is the difference in calendar years between the patient's updatedAt date and
            // now. Month and day are ignored.
            record.age = calendar.get(Calendar.YEAR) - yearOfBirth;
            // The save time is stored as epoch milliseconds in text form.
            record.savedAt = "" + System.currentTimeMillis();
            record.filePath = paths;
            record.recordId = RecordDao.generateId();

            // Thumbnail at 20 % size for the database
            Bitmap view = BitmapUtil.captureView(MainActivity.root);
            int w = view.getWidth();
            int h = view.getHeight();
            Matrix mtx = new Matrix();
            // The database thumbnail is 20% of the captured root. For example, 1080×1920 becomes
            // 216×384.
            mtx.postScale(0.2f, 0.2f);
            record.thumbnail = BitmapUtil.encodeThumbnail(Bitmap.createBitmap(view, 0, 0, w, h, mtx, false));

            RecordDao.getInstance(null).insert(record);

            // After saving, the repeat view returns to mode 0. Its 1-based position is set against
            // the history size.
            MainActivity.getRepeatView(MainActivity.this).setMode(0);
            MainActivity.getRepeatView(MainActivity.this)
                    .setProgress(MainActivity.getCurrentIndex(MainActivity.this) + 1, MainActivity.getItems(MainActivity.this).size());

            MainActivity.getExportIcon(MainActivity.this).setVisibility(View.INVISIBLE);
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
            // A null attribute set adds no entry, but the handler is still notified.
            if (attr != null) {
                DicomEntry entry = new DicomEntry();
                entry.selected = false;
                entry.attributes = attr;
                MainActivity.getSelectedItems(MainActivity.this).add(entry);
            }
            Message msg = MainActivity.this.uiHandler.obtainMessage();
            msg.what = 10018;
            MainActivity.this.uiHandler.sendMessage(msg);
        }

        @Override
        public void onFailed(Exception ex) {
            Message msg = MainActivity.this.uiHandler.obtainMessage();
            msg.what = 10020;
            // The failure message goes to the handler in msg.obj.
            msg.obj = ex.getLocalizedMessage();
            MainActivity.this.uiHandler.sendMessage(msg);
        }
    }
}
