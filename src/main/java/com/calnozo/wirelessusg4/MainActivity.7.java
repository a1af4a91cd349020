package com.calnozo.wirelessusg4;

import android.Manifest;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import app.dicom.PermissionUtil;
import app.dsc.BData;
import app.dsc.Message2;
import app.dsc.PwData;
import app.dsc.ScanBuffer;
import app.model.ReportBundle;
import app.probe.PrintSession;
import app.probe.PrinterManager;
import settings.SettingsStore;
import app.util.LayoutUtil;
import app.wifi.stream.DeviceManager;
import app.wifi.stream.WifiSsidMonitor;
import com.mimero.measurekit.USMarkView;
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
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;
import ultrasound.BaseDevice;
import ultrasound.BaseTask;
import ultrasound.DeviceHub;
import ultrasound.DeviceInfo;
import ultrasound.ProbeBase;
import ultrasound.ProbeSettings;
import ultrasound.ScanDevice;

// This file is one part of the MainActivity class and covers its lifecycle hooks,
// the connection and device callbacks, and the updates that keep the screen in step.
public class MainActivity extends AppCompatActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    public View popupContentView;
    public PopupWindow menuPopup;
    public ImageView ivBattery;
    public ImageView ivCapture;
    public BaseImageView2 currentView;
    public LinearLayout llToolbar;
    public ImageView ivFreeze;
    public ImageView ivRecord;
    public PopupWindow presetPopup;
    public PopupWindow settingsPopup;
    public USImageButton captureButton2;
    public LinearLayout llBottomBar;
    public TextView tvDepth;
    public TextView tvGain;
    public DelayThread delayThread;
    public TextView tvFrequency;
    public AppCompatButton btnConnect;
    public boolean colorDataPending;
    public ProgressBar progressBar;
    public TextView tvStatus;
    public ImageView ivWifi;
    public PopupWindow modePopup;
    public ImageView ivMeasure;
    public ImageView ivMark;
    public ImageView ivZoom;
    public PopupWindow measurePopup;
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
    public ConnectionListener connectionListener;
    public DeviceListener connectionCallback;
    public PopupWindow presetListPopup;
    public PrintSession printSession;
    public boolean viewsReady;
    public ReportBundle currentItem;
    public int playIndex;
    public int frameCounter;
    // 2 while in landscape, 1 otherwise
    public int orientationMode;
    public Handler uiHandler;

    /**
     * Receives frames and connection/scan state changes from the device hub
     * and keeps the screen in step with them.
     */
    public class ConnectionListener extends BaseTask {
        @Override
        public void onDataReceived(Message2 message) {
            super.onDataReceived(message);
            ReportBundle currentReport = new ReportBundle(message);

            // Trimming runs before the drop check below, so when the cache is full a frame that is
            // then dropped still removes the oldest entry. When frames are only added here, the
            // list stays at or below maxCacheSize: with a limit of 100 and 100 cached, index 0
            // goes and the new frame makes it 100 again.
            if (getPlaylistItems(MainActivity.this).size()>= AppConfig.maxCacheSize) {
                getPlaylistItems(MainActivity.this).remove(0);
            }
            if(message.data.containsKey("color_data")){
                // The display-mode value doubles as a counter of PW frames seen since color data
                // arrived. It is reset to 0 here and counted up below.
                setDisplayMode(MainActivity.this, 0);

                colorDataPending = true;
            }
            // Probe type for the limit check: DW-L1 and DW-L2 give 2, DW-C1 gives 1, anything else
            // gives 3.
            int type = 3;
            if(message.data.containsKey("pw_data")||AppConfig.isColorMode()){
                if(message.deviceName.equals("DW-L1")||message.deviceName.equals("DW-L2")){
                    type = 2;
                }else if(message.deviceName.equals("DW-C1")){
                    type = 1;
                }else {
                    type = 3;
                }

                // This branch needs "b_data" in every PW or color-mode message.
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
                DeviceManager.getInstance().setHeader(pwData.header);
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
            // The play index points at the frame just appended, so playback follows the live
            // stream.
            setPlayIndex(MainActivity.this,getPlaylistItems(MainActivity.this).size()-1);
            getInformationView(MainActivity.this).update(message);
            showFrame(MainActivity.this,currentReport,1,getFrameCount(MainActivity.this)+1,true);
        }

        @Override
        public void onConnectionChanged(boolean connected) {
            super.onConnectionChanged(connected);

            // On disconnect, SSID polling resumes and the hub is shut down. On connect, hub
            // workers are turned off and the running flag is cleared before the views are
            // refreshed.
            if(!connected)
            {
                WifiSsidMonitor.getInstance(null).setPolling(true);
                DeviceHub.getInstance(null).shutdown();
            }
            else {
                DeviceHub.getInstance(null).setWorkersEnabled(false);

                AppConfig.setRunning(false);
            }
            // The paused flag is set from the connection state here. On the disconnect path below
            // it is set to false again.
            setPaused(MainActivity.this, connected);
            refreshAll(MainActivity.this);
            if(connected) {

                BaseImageView2.attachControls(getControlFrame(MainActivity.this), LayoutUtil.getLayoutType(MainActivity.this));


                ProbeSettings device = DeviceHub.getInstance(null).getDevice();
                if (device == null) {
                    getTitleText(MainActivity.this).setText("");
                }
                else {

                    List<String> temp = SettingsStore.getInstance(null).getPresetNames(device.getName());
                    String tempSortStr = SettingsStore.getInstance(null).getCurrentPreset(device.getName());
                    // The preset picker is hidden and disabled unless both the preset list and the
                    // current preset exist for this probe.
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
                    // Only the part before "_PA" is kept as the probe name, e.g. "ABC_PA1" becomes
                    // "ABC". Names without "_PA" are used whole.
                    if(simplePrefix.contains("_PA")){
                        simplePrefix = simplePrefix.substring(0,simplePrefix.indexOf("_PA"));
                    }
                    AppConfig.setProbeName(simplePrefix );
                    // DW-C2 probes start with color and doppler off and mode index 0. This cast
                    // requires the session to be a BaseDevice.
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
            // Runs on both the connect and the disconnect paths.
            resetState(MainActivity.this);
        }

        @Override
        public void onScanStateChanged(boolean running) {
            super.onScanStateChanged(running);

            // While data is frozen the whole update is skipped, including resetState at the end.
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

                    // A new scan starts from an empty cache. The scan buffer is cleared only for
                    // BaseImageView, and the PW converter is reset only for the PW viewers.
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
                            // State 7 and probe type 8 are checked as they stand. The PRF override
                            // applies only with the "VesselFlow" preset.
                            if(pTGDevice.getState() == 7) {
                                if(((DeviceInfo)(DeviceHub.getInstance(null).getDevice())).settings.probeType == 8){
                                    String tempVessFlowKey = SettingsStore.getInstance(null).getCurrentPreset(probe.getName());
                                    // The VesselFlow preset takes its PRF from the stored preset
                                    if ("VesselFlow".equals(tempVessFlowKey)) {
                                       // There are two routes to the same PRF setup: a PW viewer
                                       // shown directly, or a composite whose main viewer is a PW
                                       // viewer. Both turn auto PRF off first.
                                       if(BaseImageView2.getCurrent() instanceof PwDscorViewer){
                                            AppConfig.setPrfAuto(false);
                                            JSONObject jsonData = SettingsStore.getInstance(null).getPresetJson(probe .getName(), tempVessFlowKey);
                                            try {
                                                // A missing "bd_PRF" key falls back to PRF 3.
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
                            // At most one pending PW follow-up is kept. The old thread is only
                            // flagged, so it still sleeps out its delay but does not send.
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
                        if(AppConfig.isPwMode() && session .getState() == 7 && probeInfo.settings.probeType != 8){
                            probe.prefix.startsWith("UL-1E ");
                        }
                    }

                    // Assumes a device and session exist whenever the current view is set.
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

            // Assumes a current view is set when a probe update arrives.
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



    // Sends the PW action 1.5 s after color scanning starts, unless cancelled first.
    public class DelayThread extends Thread {

        public boolean cancelled = false;
        public void cancel() {
            cancelled = true ;
        }
        @Override
        public void run() {
            super.run();
            try {
                // An interrupt ends the wait early. PW is still sent unless the thread was
                // cancelled.
                Thread.sleep(1500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if(!cancelled){
                AppConfig.sendAction(AppConfig.AppAction.PW);
            }
        }
    }

    // Posts message 10007 to the UI handler after 900 seconds unless cancelled first.
    public class TimeoutThread extends Thread{
        public boolean isRunning = true;
        public void cancel() {
            isRunning = false;
        }
        @Override
        public void run() {
            int sec = 0;
            boolean running;
            // The flag is checked once per second, so cancel takes effect within about 1 s. 900
            // ticks of 1000 ms come to about 15 minutes. `running` keeps the value read on the
            // final check, so a cancel during the last second still suppresses the message.
            while ((running = isRunning)&&sec<900){
                try {
                    Thread.sleep(1000);
                } catch (Exception e){
                    e.printStackTrace();
                }
                sec++;

            }
            if(running){
                Message msg = new Message();
                msg.what = 10007;
                MainActivity.this.uiHandler.sendMessage(msg);
            }
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // orientationMode must agree with the layout inflated here: 2 with the landscape layout, 1
        // with the portrait one.
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            orientationMode = 2;
            setContentView(AppResources.LayoutIds.activity_main_land);
        }
        else {
            orientationMode = 1;
            setContentView(AppResources.LayoutIds.activity_main);
        }

        bindViews();

        // The listener is created here but registered elsewhere; onDestroy removes it from the
        // hub.
        connectionListener = new ConnectionListener();

        // invokeUpdateView runs on a background thread after about 50 ms, so onCreate returns
        // first. An interrupt during the wait is rethrown and crashes that thread.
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

        // Location permissions are checked only on API 26 and above. Result code 101 identifies
        // this request in the permission callback.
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

        // Android calls this only for changes the activity declares it handles. Otherwise the
        // activity is recreated and onCreate picks the layout instead.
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
                // The session is destroyed and reset only while busy. An idle session is left to
                // the hub shutdown below.
                if (scanDevice .isBusy()) {
                    scanDevice .onDestroy();
                    scanDevice .onReset();
                }
            }
            // Order: detach the listener, shut down, then release. Printer teardown follows the
            // same order.
            DeviceHub.getInstance(null).removeHandler(connectionListener);
            DeviceHub.getInstance(null).shutdown();
            DeviceHub.getInstance(null).release();
        }

        if (PrinterManager.getInstance(null)!= null) {
            PrinterManager.getInstance(null).removeListener(connectionCallback);
            PrinterManager.getInstance(null).disconnect();
            PrinterManager.getInstance(null).release();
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
        // seekBar1 to seekBar8 map to slider indices 0 to 7. Any other seek bar is ignored.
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
        // The fromUser flag is not checked, so changes made in code are forwarded too.
        AppConfig.setSliderValue(val, tagIndex);
    }
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

}
