package app.dicom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.io.DicomInputStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.model.PatientRecord;
import dicom.DicomCallback;
import dicom.DicomInitializer;
import network.DcmRegistry;
import pacs.PacsServer;

/** DicomConfig's save, worklist query, send and verify, against the PACS stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DicomConfigTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Context context;
    private PacsServer pacs;
    private File pacsStore;
    private File dcmDir;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // as MyApplication.onCreate does
        new DicomInitializer(context);
        DicomConfig.loadSettings(context);
        DcmRegistry.init(context);
        dcmDir = new File(context.getExternalFilesDir(null), "dcm");
        pacsStore = tmp.newFolder("pacs-store");
        pacs = new PacsServer(PacsServer.DEFAULT_PORT, new File("stubs/pacs/worklist.txt"), pacsStore);
        pacs.start();
        // as the DICOM settings dialog keeps them
        DicomConfig.setLocalAeTitle("USG4");
        DicomConfig.setWorklistHost("127.0.0.1");
        DicomConfig.setWorklistPort("" + PacsServer.DEFAULT_PORT);
        DicomConfig.setWorklistAeTitle("PACS");
        DicomConfig.setStoreHost("127.0.0.1");
        DicomConfig.setStorePort("" + PacsServer.DEFAULT_PORT);
        DicomConfig.setStoreAeTitle("PACS");
        DicomConfig.setMarkSent(true);
    }

    @After
    public void tearDown() throws Exception {
        pacs.stop();
    }

    private File save(String name, String code, int gender) {
        PatientRecord patient = new PatientRecord();
        patient.setName(name);
        patient.setCode(code);
        patient.setGender(gender);
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.DKGRAY);
        File file = new File(dcmDir, code + "_" + name + "_10:15:00.dcm");
        DicomConfig.saveBitmapAsDicom(context, bitmap, file.getPath(), patient, 2.0f);
        return file;
    }

    private static Attributes[] read(File file) throws Exception {
        try (DicomInputStream in = new DicomInputStream(file)) {
            Attributes fmi = in.readFileMetaInformation();
            return new Attributes[] { fmi, in.readDataset() };
        }
    }

    @Test
    public void savedBitmapReadsBackWithItsPatient() throws Exception {
        Attributes[] file = read(save("LEE^ANNA", "P1001", PatientRecord.GENDER_FEMALE));
        Attributes data = file[1];
        assertEquals("LEE^ANNA", data.getString(Tag.PatientName));
        assertEquals("P1001", data.getString(Tag.PatientID));
        assertEquals("US", data.getString(Tag.Modality));
        assertEquals("F", data.getString(Tag.PatientSex));
        assertEquals(UID.UltrasoundImageStorage, file[0].getString(Tag.MediaStorageSOPClassUID));
        assertEquals(data.getString(Tag.SOPInstanceUID), file[0].getString(Tag.MediaStorageSOPInstanceUID));
        assertEquals("48", data.getString(Tag.Rows));
        // the region spans the bitmap, and the spacing (mm) is given in cm
        Attributes region = data.getSequence(Tag.SequenceOfUltrasoundRegions).get(0);
        assertEquals("64", region.getString(Tag.RegionLocationMaxX1));
        assertEquals(0.2, Double.parseDouble(region.getString(Tag.PhysicalDeltaX)), 1e-6);
    }

    /** Queries as MainActivity's search button does; the results, or the failure as one null entry. */
    private List<Attributes> query(int port, String id, String name, String date, String modality, String accession)
            throws InterruptedException {
        List<Attributes> results = new CopyOnWriteArrayList<Attributes>();
        AtomicReference<Exception> failure = new AtomicReference<Exception>();
        CountDownLatch done = new CountDownLatch(1);
        DicomConfig.queryWorklist(context, DicomConfig.queryHost, port, DicomConfig.queryAeTitle,
                DicomConfig.getLocalAeTitle(), id, name, date, modality, accession, new DicomCallback() {
                    @Override
                    public void onReceived(Attributes attr) {
                        if (attr == null) {
                            done.countDown();
                        } else {
                            results.add(attr);
                        }
                    }

                    @Override
                    public void onFailed(Exception ex) {
                        failure.set(ex);
                        done.countDown();
                    }
                });
        assertTrue(done.await(20, TimeUnit.SECONDS));
        if (failure.get() != null) {
            results.add(null);
        }
        return results;
    }

    private static List<String> names(List<Attributes> entries) {
        List<String> names = new ArrayList<String>();
        for (Attributes a : entries) {
            names.add(a.getString(Tag.PatientName));
        }
        return names;
    }

    @Test
    public void worklistQueryReturnsTheEntriesMatchingItsKeys() throws Exception {
        int port = Integer.parseInt(DicomConfig.queryPort);
        List<Attributes> lee = query(port, "", "lee", "", "", "");
        assertEquals(Arrays.asList("LEE^ANNA", "LEE^MIN"), names(lee));
        Attributes step = lee.get(0).getSequence(Tag.ScheduledProcedureStepSequence).get(0);
        assertEquals("20261216", step.getString(Tag.ScheduledProcedureStepStartDate));
        assertEquals("ZHAO^LIN", step.getString(Tag.ScheduledPerformingPhysicianName));
        assertEquals("P1003", lee.get(1).getString(Tag.PatientID));
        // each result is also kept in the worklist folder
        assertEquals(2, new File(context.getExternalFilesDir(null), "worklist").list().length);

        // modality matches inside the procedure step, accession and ID exactly
        assertEquals(Arrays.asList("PARK^JIN"), names(query(port, "", "", "", "CT", "")));
        assertEquals(Arrays.asList("CHEN^BO"), names(query(port, "", "", "", "", "A2026002")));
        assertEquals(Arrays.asList(), names(query(port, "P100", "", "", "", "")));
        assertEquals(Arrays.asList("LEE^MIN", "PARK^JIN"), names(query(port, "", "", "20261217", "", "")));
    }

    @Test
    public void sentFilesAreStoredAtThePacsAndMarkedSent() throws Exception {
        List<String> names = Arrays.asList(save("LEE^ANNA", "P1001", PatientRecord.GENDER_FEMALE).getName(),
                save("CHEN^BO", "P1002", PatientRecord.GENDER_MALE).getName());
        int port = Integer.parseInt(DicomConfig.getStorePort());
        // MainActivity's send loop
        for (String name : names) {
            if (DicomConfig.sendFile(context, DicomConfig.getStoreHost(), port, DicomConfig.getStoreAeTitle(),
                    DicomConfig.getLocalAeTitle(), name)) {
                if (DicomConfig.isMarkSent()) {
                    DcmRegistry.getInstance(null).add(name);
                }
            }
        }
        assertEquals(names, DcmRegistry.getInstance(null).getFileNames());
        List<String> stored = new ArrayList<String>();
        for (String name : names) {
            Attributes sent = read(new File(dcmDir, name))[1];
            Attributes[] kept = read(new File(pacsStore, sent.getString(Tag.SOPInstanceUID) + ".dcm"));
            assertEquals(UID.JPEGBaseline8Bit, kept[0].getString(Tag.TransferSyntaxUID));
            stored.add(kept[1].getString(Tag.PatientName));
        }
        assertEquals(Arrays.asList("LEE^ANNA", "CHEN^BO"), stored);
        assertEquals(2, pacsStore.list().length);

        // a file that is not there is not sent
        assertFalse(DicomConfig.sendFile(context, DicomConfig.getStoreHost(), port, DicomConfig.getStoreAeTitle(),
                DicomConfig.getLocalAeTitle(), "missing.dcm"));
    }

    @Test
    public void nothingListeningEndsInTheFailureCallback() throws Exception {
        int deadPort;
        try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            deadPort = s.getLocalPort();
        }
        List<Attributes> results = query(deadPort, "", "", "", "", "");
        assertEquals(1, results.size());
        assertNull(results.get(0));
        // a port that is not a number is parsed as 0 by MainActivity, and fails the same way
        assertNull(query(0, "", "", "", "", "").get(0));

        assertFalse(DicomConfig.sendFile(context, "127.0.0.1", deadPort, "PACS", "USG4",
                save("LEE^ANNA", "P1001", PatientRecord.GENDER_FEMALE).getName()));
        assertFalse(DicomConfig.verifyConnection(context, "127.0.0.1", deadPort, "PACS", "USG4", ""));
        assertTrue(DicomConfig.verifyConnection(context, "127.0.0.1", PacsServer.DEFAULT_PORT, "PACS", "USG4", "admin"));
    }
}
