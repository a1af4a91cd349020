package com.calnozo.wirelessusg4;

import android.Manifest;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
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

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import app.dicom.BitmapUtil;
import app.dicom.DicomConfig;
import app.dicom.PermissionUtil;
import app.dsc.BData;
import app.dsc.ColorData;
import app.dsc.Message2;
import app.dsc.PowerData;
import app.dsc.PwData;
import app.dsc.ScanResult;
import app.gallery.ConnectionController;
import app.model.AppSettings;
import app.model.EditableSeries;
import app.model.PatientRecord;
import app.model.ReportBundle;
import app.record.DicomRecord;
import app.record.RecordDao;
import app.wifi.stream.AudioPlayer;
import app.wifi.stream.DeviceManager;

/**
 * Receives decoded frames, chooses the viewer that matches the packet contents and handles
 * capture, DICOM export and the icon and popup setup of the screen.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    public int languageMode;

    public boolean colorSyncEnabled;
    public BaseImageView2 currentView;
    public Handler uiHandler;
    public Message2 colorPacket;
    public DelayThread delayThread;
    /**
     * The screen is kept awake only while capture is running.
     */
    public void setCaptureRunning(boolean conn) {
        if (conn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            return;
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * The content view is replaced, so the shared viewer state is reset before the new views are
     * bound.
     */
    public final void setLandscapeLayout(boolean  isLandscape) {
        if (isLandscape) {
            setContentView(R.layout.activity_main_land);
        } else {
            setContentView(R.layout.activity_main);
        }
        BaseImageView2.reset();
        bindViews();
    }

    public static RelativeLayout captureRoot;
    public static PatientRecord currentPatient;
    public EditText hostInput;
    public  boolean connecting;
    public final void displaySeries(ReportBundle bundle, int mode, int index, boolean playAudio) {
        BaseImageView2 previousView = currentView;
        Message2 packet = bundle.header;
        BData b1 = (BData) packet.data.get("b_data");
        ColorData color = (ColorData) packet.data.get("color_data");
        PowerData energy = (PowerData) packet.data.get("power_data");
        PwData pulseWave = (PwData) packet.data.get("pw_data");

        // Mode 1 refreshes the B-mode labels, and only when the packet holds B data.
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
        // A packet that already is an EditableSeries is used as it is. Otherwise a new series gets
        // the colour packet most recently kept and any PW data from this packet.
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

        // The branches are tried in this order: composite, ScanResult, duplex, PW, colour, power,
        // EI, then plain marking. A packet holding several data kinds takes the first match.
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
            // A change of colour index sends Color now and PW about 1.5 s later. Each new change
            // cancels the pending thread first, so only the newest change ends in a PW request.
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
            // In duplex mode the bundle is given the series in place of its raw packet before the
            // viewer reads it.
            if (AppConfig.isDuplexMode() && series != null) {
                bundle.header = series;
                currentView.setBundle(bundle);
            } else {
                currentView.setBundle(bundle);
            }
            currentView.setHandler(uiHandler);
            currentView.setFrameData(bundle.frameData);
            currentView.setFrameIndex(index, entries.size());
        }

        // A change of viewer discards the buffered frames, the scan buffer and the device state,
        // so cine entries never mix frames from two viewers.
        if (previousView != currentView) {

            entries.clear();
           app.dsc.ScanBuffer.getInstance().clear();
            DeviceManager.getInstance().reset();
            //clear all.
            updateButtonStates();
        }

        // The thumbnail is refreshed from the capture area only in release mode.
        if(AppSettings.isReleaseMode()){
            Bitmap b2 = BitmapUtil.captureView(captureRoot);
            thumbnailImage.setImageBitmap(b2);
        }

    }

    public List<ReportBundle> entries ;
    public float lastColorIndex  ;

    public List<Bitmap> bitmapList;
    public ConnectionController bitmapLoader;

    public GridLayout gridLayout;
    /**
     * Places a visible child by its index, row-major, e.g. index 5 with 3 columns goes to row 1,
     * column 2. Hidden children keep their layout params.
     */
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

    /**
     * Only a Chinese locale swaps the icons. Other languages return early and keep the current
     * ones. Language mode 2 also swaps the four toolbar icons.
     */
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
    public ImageView anchorImage;
    public ImageView anchorIcon;
    public ImageView captureButton3;
    public ImageView cineButton;
    public ImageView colorIcon;

    public EditText keyInput;
    public EditText aliasInput;
    public EditText ageField;
    public EditText hospitalField;
    public EditText accessionField;
    public EditText dateField;
    public EditText idField;
    public EditText noteField;
    public EditText doctorField;
    public ImageView closeIcon;
    public Button actionButton2;

    public boolean busy ;

    public final void saveDicom() {
        // Below Android Q the storage permission is requested and the save stops here. It runs
        // only when called again after access is granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (!PermissionUtil.hasPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
                PermissionUtil.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101);
                return;
            }
        }
        // The name is the patient code, else "images", followed by "_" and the name when one is
        // set. For code "P7" and name "X" the file is "P7_X_14:05:09.dcm".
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
        // Only the time of day is used, so two saves for the same patient in the same second
        // produce the same file name.
        String lfilename =  "_" + new java.text.SimpleDateFormat("HH:mm:ss").format(new java.util.Date());
        filename += lfilename + ".dcm";
        File dcm_file = new File(dcm, filename);
        // The state is synced before reading the depth that goes into the DICOM file.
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
        // Age is the difference between calendar years of the patient's updated date and now, so
        // months and days are ignored.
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
        // The thumbnail is one fifth of the capture on each side, e.g. 1000x800 becomes 200x160.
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
        // Buttons are updated while busy is set, so that they reflect the running export.
        busy = true;
        updateButtonStates();
        ImageExporter imgSaver = new ImageExporter();
        VideoExporter videoSynthesizer = VideoExporter.getInstance();
        videoSynthesizer.setListener(imgSaver);
        // Each side is padded to the next multiple of 8 above it, e.g. 1081 and 1080 both give
        // 1088, because one full step of 8 is always added before rounding down.
        int r_width = (captureRoot.getWidth() + 8) / 8 * 8;
        int r_height = (captureRoot.getHeight() + 8) / 8 * 8;
        videoSynthesizer.start(MainActivity.this, entries.size(), r_width, r_height, computeFrameRate());

    }

    public ImageView colorIconG;

    /**
     * Images come from the array resource "<index>_images". If it is missing, the method returns
     * before the list is cleared or the popup is shown.
     */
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
        bitmapLoader.G(bitmapList);

        View inflate = View.inflate(this, R.layout.popup_image_list, null);
        // The popup is as tall as the bottom panel and is pinned to its right side.
        settingsPopup2 = new PopupWindow(inflate, ViewGroup.LayoutParams.WRAP_CONTENT, bottomPanel2.getHeight(), true);
        settingsPopup2.showAtLocation(bottomPanel2, Gravity.RIGHT, 0, 0);
        RecyclerView recyclerView = (RecyclerView) inflate.findViewById(R.id.image_list);
        // More than 10 images are shown in two columns, otherwise in one.
        if (bitmapList.size() > 10) {
            recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        } else {
            recyclerView.setLayoutManager(new GridLayoutManager(this, 1));
        }
        recyclerView.setAdapter(bitmapLoader);
    }


    public ImageView iconCenter;
    public ImageView batteryIcon;
    public ImageView depthIcon;
    public ImageView bModeImage;
    public ImageView colorModeImage;
    public ImageView bmModeImage;
    public PopupWindow settingsPopup2;

    public final void setToolIcons() {
        bmModeImage.setImageResource(R.drawable.ic_bm_mode);
        colorModeImage.setImageResource(R.drawable.ic_color_mode);
        anchorImage.setImageResource(R.drawable.ic_anchor);
        iconCenter.setImageResource(R.drawable.ic_center);
        batteryIcon.setImageResource(R.drawable.ic_battery);
        bModeImage.setImageResource(R.drawable.ic_b_mode);
    }
    public TextView depthLabel;
    public TextView gainLabel;
    public TextView hintLabel;
    public TextView countText2;
    public TextView titleLabel;
    public TextView subtitleLabel;
    public TextView statusLabel;
    public LinearLayout bottomPanel2;
    public LinearLayout infoPanel;
    public PopupWindow optionsPopup;
    public final void showPrivacyPopup() {
        View inflate = View.inflate(MainActivity.this, R.layout.popup_privacy, null);
        // The width is 250 dp converted to pixels.
        final PopupWindow popupWindow = new PopupWindow(inflate, (int) (MyApplication.getDipToPx() * 250.0F), ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.showAtLocation(bottomPanel2, Gravity.CENTER, 0, 0);
        inflate.findViewById(R.id.privacy_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Opens the privacy page only while the popup is still showing, then dismisses the
                // popup.
                if (popupWindow.isShowing()) {
                    Intent intent = new Intent(MainActivity.this, PrivacyActivity.class);
                    intent.putExtra("USER_PRIVACY", "Privacy");
                    startActivity(intent);
                    popupWindow.dismiss();
                }
            }
        });

    }

    /**
     * Looks up a drawable named after the view's id plus the suffix, e.g. id "menu_icon" with
     * "_on" gives "menu_icon_on". The icon is left unchanged when no such drawable exists or the
     * lookup throws.
     */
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
    public ImageView fifthIconButton;
    public ImageView fourthIcon;
    public ImageView colorIconJ;
    public ImageView colorIconI;
    public ImageView menuIcon;
    public ImageView thumbnailImage;
}
