package com.calnozo.wirelessusg4;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;

import app.ui.adapter.GenericAdapter;
import app.ui.adapter.PathItem;
import app.ui.adapter.StringResourceAdapter;
import app.dicom.PatientUtil;
import app.dicom.PermissionUtil;
import app.model.PatientRecord;
import app.model.ReportBundle;
import network.DcmRegistry;
import settings.SettingsStore;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Screen whose controls are enabled or hidden by updateButtonStates from the flags
 * channelListEnabled, busy, hasSelection and connecting. An enabled control has alpha 1.0 and a
 * disabled one has alpha 0.5.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    /**
     * Static, so every instance of this activity shares it and it lives longer than any one of
     * them. onActivityResult sets it before the patient is shown.
     */
    public static PatientRecord currentPatient;
    public boolean channelListEnabled;
    public boolean connecting;
    public ImageView fifthIcon;
    public ImageView iconFooter;
    public ImageView reportShareIcon;
    public ImageView anchorIcon;
    public ImageView reportEditIcon;
    public ImageView reportIcon;
    public ImageView freezeIcon;
    public ImageView closeIcon;
    public LinearLayout controlPanel;
    public FrameLayout contentFrame;
    public TextView durationText;
    public AppCompatButton actionButton;
    public AppCompatButton cancelButton;
    public AppCompatButton retryButton;
    public AppCompatButton connectButton;
    public AppCompatButton fifthActionButton;
    public AppCompatButton scanButton;
    public AppCompatButton deleteButton;
    public AppCompatButton clearButton;
    public ImageView arrowIconA;
    public ImageView arrowIconB;
    public EditText accessionField;
    public ImageView emptyIcon;
    public EditText commentInput;
    public ImageView anchorImage;
    public ImageView depthIcon;
    public StringResourceAdapter deviceAdapter;
    public ImageView fifthIconButton;
    public ImageView focusIcon;
    public ImageView imageModeIcon;
    public ImageView focusMarker;
    public ImageView captureButton3;
    public ImageView playIcon;
    public ImageView eighthIconButton;
    public ImageView adjustIcon;
    public ImageView cineButton;
    public ImageView zoomIcon;
    public ImageView presetIcon;
    public ImageView annotateButton;
    public LinearLayout bottomBar2;
    public ImageView backButton;
    public ImageView backIcon;
    public ImageView menuIcon;
    public GenericAdapter<PathItem> fileAdapter2;
    public LinearLayout bottomBar;
    public LinearLayout infoLayout;
    public LinearLayout extraLayout;
    public LinearLayout filterLayout;
    public TextView hintText;
    public TextView idText;
    public EditText searchInput2;
    public TextView gainLabel2;
    public TextView deviceNameText;
    public TextView cursorText;
    public RelativeLayout listPanel;
    public RelativeLayout chartLayout;
    public ImageView settingsIcon;
    public boolean busy;
    public List<ReportBundle> entries;
    public boolean hasSelection;
    public List<PathItem> fileItems;
    public boolean active;
    public int languageMode;

    /**
     * The four flag blocks run in a fixed order and each later block overrides the earlier ones.
     * Whatever hasSelection and connecting disable stays disabled whatever channelListEnabled and
     * busy set. Reordering the blocks changes which flag wins.
     */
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
        // busy swaps chartLayout for listPanel and turns the imaging controls on. It does not
        // touch reportIcon, freezeIcon, reportEditIcon, anchorIcon, reportShareIcon or closeIcon,
        // so they keep the state they had before this call.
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
            // arrowIconA is enabled only when languageMode is exactly 2. Any other value disables
            // it.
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
            // Color and PDI share one layout. PW has its own layout, and every other mode hides
            // the whole button group. The mode is read up to three times here, so it should not
            // change during this call.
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
                // The setting is looked up under the probe model as its key. clearButton is shown
                // only when the stored value is exactly "VesselFlow", and a missing (null) value
                // hides it.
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
            // entries must be non-null here. An empty list disables the report icons.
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
        // This runs after the busy block, so a selection disables the imaging controls even while
        // not busy. reportShareIcon, iconFooter and settingsIcon are left as the earlier blocks
        // set them.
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
        // connecting overrides everything above it and disables nearly every control. Its else
        // branch re-enables only playIcon and backIcon; these are the only two controls no earlier
        // block sets.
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
            // playIcon and backIcon depend on connecting alone.
            playIcon.setEnabled(true);
            playIcon.setAlpha(1.0f);
            backIcon.setEnabled(true);
            backIcon.setAlpha(1.0f);
        }
    }

    /**
     * Fills the patient text fields. patient and its getUpdatedAt() must be non-null, or this
     * throws before anything is shown. PatientUtil.recordPatient runs before any view is touched.
     */
    public final void showPatient(PatientRecord patient) {
        PatientUtil.recordPatient(patient);
        hintText.setText(getResources().getString(AppResources.StringIds.NAME_LABEL) + patient.getName());
        idText.setText(getResources().getString(AppResources.StringIds.ID_LABEL) + patient.getCode());
        // Only gender code 1 shows MALE. Every other value, including 0 and unknown codes, shows
        // FEMALE.
        String gender = patient.getGender() == 1 ? getResources().getString(AppResources.StringIds.MALE) : getResources().getString(AppResources.StringIds.FEMALE);
        deviceNameText.setText(getResources().getString(AppResources.StringIds.GENDER_LABEL) + gender);
        // Age is the difference of calendar years only, with month and day ignored. A date in
        // December of one year, seen in January of the next year, gives an age of 1.
        Date date = patient.getUpdatedAt();
        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(date);
        int year1 = cal1.get(Calendar.YEAR);
        cal1.setTime(new Date());
        int year2 = cal1.get(Calendar.YEAR);
        int age = year2 - year1;
        gainLabel2.setText(getResources().getString(AppResources.StringIds.AGE_LABEL) + age);
        // When enabled is false, cursorText is left untouched and keeps its earlier visibility and
        // text.
        if (patient.enabled) {
            Date date1 = new Date();
            Date date2 = patient.createdAt;
            // Whole days elapsed, with the fractional day cut off. For example, 45 days gives
            // 6w3d. If createdAt is in the future, diff is negative and Java's truncation toward
            // zero gives values such as -1w-3d for -10 days.
            long diff = (date1.getTime() - date2.getTime()) / 1000 / 60 / 60 / 24;
            int weeks = (int) (diff / 7);
            int days = (int) (diff % 7);
            cursorText.setVisibility(View.VISIBLE);
            cursorText.setText(getString(AppResources.StringIds.AGE_WEEKS_LABEL) + weeks + "w" + days + "d");
        }
    }

    /**
     * Rebuilds fileItems from the .dcm files under the app's external "dcm" directory. The four
     * filters are prefix matches on the name parts, and an empty filter matches everything. None
     * of the filters may be null.
     */
    public final void loadDcmFiles(String patientName, String accession, String seqName, String imageId) {
        File dir = new File(getExternalFilesDir(null), "dcm");
        List<String> paths = PermissionUtil.listFiles(dir, ".dcm");
        List<String> routing = DcmRegistry.getInstance(null).getFileNames();
        // The list is cleared before the new items are added, so calling this again replaces the
        // list instead of appending to it. Every item starts unselected.
        fileItems.clear();
        for (String path : paths) {
            // When the path has no "/", lastIndexOf returns -1 and the whole path becomes the
            // name.
            String fn = path.substring(path.lastIndexOf("/") + 1);
            // Names already listed by DcmRegistry are never shown.
            if (routing.contains(fn))
                continue;
            // Only names with four "_"-separated parts are filtered; all others are listed
            String[] parts = fn.split("_");
            // String.split drops trailing empty parts, so a name such as "a_b_c_" has three parts
            // and is listed unfiltered.
            if (parts != null && parts.length == 4) {
                if (!patientName.isEmpty() && !parts[0].startsWith(patientName)) {
                    continue;
                }
                if (!accession.isEmpty() && !parts[1].startsWith(accession)) {
                    continue;
                }
                if (!seqName.isEmpty() && !parts[2].startsWith(seqName)) {
                    continue;
                }
                // The fourth part still carries the ".dcm" extension, so imageId is matched
                // against text such as "7.dcm".
                if (!imageId.isEmpty() && !parts[3].startsWith(imageId)) {
                    continue;
                }
            }
            PathItem pathItem = new PathItem();
            pathItem.path = path;
            pathItem.selected = false;
            fileItems.add(pathItem);
        }
        // Notify only after the whole list is rebuilt, so the adapter sees a consistent list.
        fileAdapter2.notifyDataSetChanged();
    }

    /**
     * Handles only request 10013. The patient is taken only when the result is RESULT_OK and an
     * Intent was returned.
     */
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
            // The "Patient" extra must be a PatientRecord, or the cast throws. If the extra is
            // missing, patient is null and showPatient throws.
            PatientRecord patient = (PatientRecord) data.getSerializableExtra("Patient");
            // The static field is set before showPatient, so it holds the new patient even if
            // showing the patient fails.
            currentPatient = patient;
            showPatient(patient);
        }
    }
}
