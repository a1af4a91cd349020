package com.calnozo.wirelessusg4;

import static com.calnozo.wirelessusg4.MainActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Switch;
import android.widget.TextView;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.io.DicomInputStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.dicom.DicomConfig;
import app.model.PatientRecord;
import network.DcmRegistry;
import pacs.PacsServer;

/**
 * The DICOM settings, the worklist and the local DICOM files, from the started app's buttons
 * against the PACS stand-in on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DicomJobTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    ActivityController<MainActivity> app;
    MainActivity screen;
    PacsServer pacs;
    File pacsStore;

    @Before
    public void setUp() throws Exception {
        pacsStore = tmp.newFolder("pacs-store");
        pacs = new PacsServer(PacsServer.DEFAULT_PORT, new File("stubs/pacs/worklist.txt"), pacsStore);
        pacs.start();
        app = StartedApp.start();
        screen = app.get();
    }

    @After
    public void tearDown() throws Exception {
        StartedApp.stop(app);
        pacs.stop();
    }

    static PopupWindow latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    static void type(View form, int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    View openDicomSettings() {
        screen.findViewById(AppResources.ViewIds.settingsButton).performClick();
        latestPopup().getContentView().findViewById(AppResources.ViewIds.dicomSettingsButton).performClick();
        return latestPopup().getContentView();
    }

    @Test
    public void dicomSettingsAreKeptAndAStoreHostThatIsNoAddressIsFlagged() throws Exception {
        View form = openDicomSettings();
        type(form, AppResources.ViewIds.localAeTitleInput, "USG4");
        type(form, AppResources.ViewIds.localPortInput, "104");
        form.findViewById(AppResources.ViewIds.storeTab).performClick();
        assertEquals(View.VISIBLE, form.findViewById(AppResources.ViewIds.storeTabLayout).getVisibility());
        type(form, AppResources.ViewIds.storeAeTitleInput, "PACS");
        EditText storeHost = form.findViewById(AppResources.ViewIds.storeHostInput);
        storeHost.setText("pacs.local");
        storeHost.requestFocus();
        form.findViewById(AppResources.ViewIds.storePortInput).requestFocus();
        assertEquals(AppResources.DrawableIds.inputError, shadowOf(storeHost.getBackground()).getCreatedFromResId());
        storeHost.setText("127.0.0.1");
        type(form, AppResources.ViewIds.storePortInput, "11112");
        ((Switch) form.findViewById(AppResources.ViewIds.markSentSwitch)).setChecked(true);
        form.findViewById(AppResources.ViewIds.worklistTab).performClick();
        type(form, AppResources.ViewIds.worklistAeTitleInput, "MWL");
        type(form, AppResources.ViewIds.worklistHostInput, "127.0.0.1");
        type(form, AppResources.ViewIds.worklistPortInput, "11112");
        form.findViewById(AppResources.ViewIds.dicomCloseButton).performClick();

        // kept: read back as the next start of the app reads them
        DicomConfig.loadSettings(screen);
        assertEquals(Arrays.asList("USG4", "104", "PACS", "127.0.0.1", "11112", "MWL", "127.0.0.1", "11112"),
                Arrays.asList(DicomConfig.getLocalAeTitle(), DicomConfig.getLocalPort(), DicomConfig.getStoreAeTitle(),
                        DicomConfig.getStoreHost(), DicomConfig.getStorePort(), DicomConfig.getWorklistAeTitle(),
                        DicomConfig.getWorklistHost(), DicomConfig.getWorklistPort()));
        assertTrue(DicomConfig.isMarkSent());
        form = openDicomSettings();
        assertEquals("PACS", ((EditText) form.findViewById(AppResources.ViewIds.storeAeTitleInput)).getText().toString());
    }

    @Test
    public void eachTestButtonEchoesItsOwnServerAndShowsTheResultOverTheOpenSettings() throws Exception {
        View form = openDicomSettings();
        type(form, AppResources.ViewIds.localAeTitleInput, "USG4");
        type(form, AppResources.ViewIds.storeAeTitleInput, "PACS");
        type(form, AppResources.ViewIds.storeHostInput, "127.0.0.1");
        type(form, AppResources.ViewIds.storePortInput, "" + PacsServer.DEFAULT_PORT);
        form.findViewById(AppResources.ViewIds.storeTestButton).performClick();
        waitFor("the store server's answer", () -> screen.getString(R.string.connect_success).equals(ShadowToast.getTextOfLatestToast()));

        // nothing listens on the worklist server's port
        int closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        type(form, AppResources.ViewIds.worklistAeTitleInput, "MWL");
        type(form, AppResources.ViewIds.worklistHostInput, "127.0.0.1");
        type(form, AppResources.ViewIds.worklistPortInput, "" + closed);
        form.findViewById(AppResources.ViewIds.worklistTestButton).performClick();
        waitFor("the worklist server's failure", () -> screen.getString(R.string.connect_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(screen.dicomSettingsPopup.isShowing());
    }

    ListView openWorklist() {
        screen.findViewById(AppResources.ViewIds.worklistButton).performClick();
        return latestPopup().getContentView().findViewById(AppResources.ViewIds.worklistList);
    }

    static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(AppResources.ViewIds.itemTitle)).getText().toString());
        }
        return rows;
    }

    @Test
    public void worklistQueryWithANameListsTheMatchingEntriesAndAnEntryBecomesThePatient() throws Exception {
        DicomConfig.setWorklistHost("");
        View dialog = openWorklist().getRootView();
        dialog.findViewById(AppResources.ViewIds.worklistSearchButton).performClick();
        assertEquals(screen.getString(AppResources.StringIds.serverNotSet), ShadowToast.getTextOfLatestToast());
        // nothing was asked: the query keeps each result in the worklist folder
        assertEquals(0, new File(screen.getExternalFilesDir(null), "worklist").list().length);
        assertEquals(null, screen.progressPopup);

        DicomConfig.setLocalAeTitle("USG4");
        DicomConfig.setWorklistAeTitle("MWL");
        DicomConfig.setWorklistHost("127.0.0.1");
        DicomConfig.setWorklistPort("" + PacsServer.DEFAULT_PORT);
        ListView list = openWorklist();
        dialog = list.getRootView();
        type(dialog, AppResources.ViewIds.filterNameInput, "lee");
        dialog.findViewById(AppResources.ViewIds.worklistSearchButton).performClick();
        waitFor("the query's end", () -> screen.worklistEntries.size() == 2 && screen.progressPopup == null);
        assertEquals(Arrays.asList("20261216_P1001_LEE^ANNA_ZHAO^LIN", "20261217_P1003_LEE^MIN_SUN^YU"), rows(list));

        // a second tap on a row opens its details; confirming takes its patient
        View row = list.getAdapter().getView(1, null, list);
        list.performItemClick(row, 1, 1);
        list.performItemClick(row, 1, 1);
        View details = latestPopup().getContentView();
        assertTrue(((android.view.ViewGroup) details.findViewById(R.id.worklist_detail_container)).getChildCount() > 10);
        details.findViewById(R.id.worklist_detail_confirm).performClick();
        assertEquals("LEE^MIN", screen.currentPatient.getName());
        assertEquals("P1003", screen.currentPatient.getCode());
        assertEquals(1, screen.currentPatient.getGender());
    }

    @Test
    public void aSendThePacsDoesNotTakeShowsTheFailureAndKeepsTheFileListed() throws Exception {
        // nothing listens on the store server's port
        int closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        DicomConfig.setLocalAeTitle("USG4");
        DicomConfig.setStoreAeTitle("PACS");
        DicomConfig.setStoreHost("127.0.0.1");
        DicomConfig.setStorePort("" + closed);
        String name = "P1001_LEE^ANNA_10:15:00.dcm";
        PatientRecord patient = new PatientRecord();
        patient.setCode("P1001");
        patient.setName("LEE^ANNA");
        Bitmap image = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        DicomConfig.saveBitmapAsDicom(screen, image, new File(new File(screen.getExternalFilesDir(null), "dcm"), name).getPath(), patient, 2.0f);

        ListView list = openWorklist();
        View dialog = list.getRootView();
        dialog.findViewById(AppResources.ViewIds.localFilesTab).performClick();
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        dialog.findViewById(AppResources.ViewIds.sendButton).performClick();
        waitFor("the send's result", () -> screen.infoPopup != null);
        String result = ((TextView) screen.infoPopup.getContentView().findViewById(R.id.result_text)).getText().toString();
        assertTrue(result, result.startsWith(screen.getString(R.string.connect_failed)));
        assertEquals(Arrays.asList(name), rows(list));
    }

    @Test
    public void sendingTwoLocalFilesStoresBothAtThePacsAndMarksThemSentAndASecondSendTheThird() throws Exception {
        DicomConfig.setLocalAeTitle("USG4");
        DicomConfig.setStoreAeTitle("PACS");
        DicomConfig.setStoreHost("127.0.0.1");
        DicomConfig.setStorePort("" + PacsServer.DEFAULT_PORT);
        DicomConfig.setMarkSent(true);
        File dcm = new File(screen.getExternalFilesDir(null), "dcm");
        List<String> names = Arrays.asList("P1001_LEE^ANNA_10:15:00.dcm", "P1002_CHEN^BO_10:16:00.dcm", "P1003_LEE^MIN_10:17:00.dcm");
        for (String name : names) {
            PatientRecord patient = new PatientRecord();
            patient.setCode(name.split("_")[0]);
            patient.setName(name.split("_")[1]);
            Bitmap image = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            image.eraseColor(Color.DKGRAY);
            DicomConfig.saveBitmapAsDicom(screen, image, new File(dcm, name).getPath(), patient, 2.0f);
        }

        ListView list = openWorklist();
        View dialog = list.getRootView();
        dialog.findViewById(AppResources.ViewIds.localFilesTab).performClick();
        assertEquals(names, rows(list));
        for (int i = 0; i < 2; i++) {
            list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        }
        dialog.findViewById(AppResources.ViewIds.sendButton).performClick();
        waitFor("the send's result", () -> screen.infoPopup != null);
        assertEquals(screen.getString(R.string.connect_success),
                ((TextView) screen.infoPopup.getContentView().findViewById(R.id.result_text)).getText().toString());

        assertEquals(names.subList(0, 2), DcmRegistry.getInstance(null).getFileNames());
        List<String> stored = new ArrayList<String>();
        for (File file : pacsStore.listFiles()) {
            try (DicomInputStream in = new DicomInputStream(file)) {
                in.readFileMetaInformation();
                stored.add(in.readDataset().getString(Tag.PatientName));
            }
        }
        stored.sort(null);
        assertEquals(Arrays.asList("CHEN^BO", "LEE^ANNA"), stored);
        // the files sent are no longer listed
        assertEquals(names.subList(2, 3), rows(list));

        // a second send in the same session: the third file is stored and marked sent, its result shown
        PopupWindow first = latestPopup();
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        dialog.findViewById(AppResources.ViewIds.sendButton).performClick();
        waitFor("the second send's result", () -> latestPopup() != first
                && latestPopup().getContentView().findViewById(R.id.result_text) != null);
        assertEquals(screen.getString(R.string.connect_success),
                ((TextView) latestPopup().getContentView().findViewById(R.id.result_text)).getText().toString());
        assertEquals(names, DcmRegistry.getInstance(null).getFileNames());
        assertEquals(3, pacsStore.listFiles().length);
        assertEquals(Arrays.asList(), rows(list));
    }
}
