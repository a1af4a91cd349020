package com.calnozo.wirelessusg4;

import static com.calnozo.wirelessusg4.MainActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.View;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.io.DicomInputStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.record.DicomRecord;
import app.record.RecordDao;
import standin.ProbeStandIn;

/**
 * Saving the frozen image as a DICOM file and exporting the kept frames as a video, from the
 * started app's buttons with the probe stand-in; each leaves a record for the saved records screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SaveJobTest {
    ProbeStandIn standIn;
    ActivityController<MainActivity> started;
    MainActivity screen;

    @Before
    public void setUp() throws Exception {
        standIn = new ProbeStandIn("SL-3 0001");
        started = StartedApp.start(standIn);
        screen = StartedApp.frozen(started, standIn);
        MainActivity.currentPatient.setCode("P1001");
        MainActivity.currentPatient.setName("LEE^ANNA");
    }

    @After
    public void tearDown() {
        if (started != null) StartedApp.stop(started);
        standIn.stop();
    }

    @Test
    public void saveImageWritesADicomFileWithThePatientThatReadsBack() throws Exception {
        screen.findViewById(AppResources.ViewIds.saveImageButton).performClick();

        File[] files = new File(screen.getExternalFilesDir(null), "dcm").listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().startsWith("P1001_LEE^ANNA_"));
        Attributes data;
        try (DicomInputStream in = new DicomInputStream(files[0])) {
            in.readFileMetaInformation();
            data = in.readDataset();
        }
        assertEquals("LEE^ANNA", data.getString(Tag.PatientName));
        assertEquals("P1001", data.getString(Tag.PatientID));
        // the picture is the image area
        assertEquals(MainActivity.captureRoot.getWidth(), data.getInt(Tag.Columns, 0));
        assertEquals(MainActivity.captureRoot.getHeight(), data.getInt(Tag.Rows, 0));
        assertEquals(screen.getString(R.string.dicom_saved), ShadowToast.getTextOfLatestToast());
        DicomRecord record = RecordDao.getInstance(null).getAll().get(0);
        assertEquals(Arrays.asList("P1001", "LEE^ANNA", 0), Arrays.asList(record.code, record.name, record.type));
        assertTrue(new File(record.uri).isFile());
    }

    /**
     * Robolectric has no H.264 encoder: with none, the export writes an empty .mp4 and still records
     * it (the code's own path). Robolectric's MediaCodec takes a codec to stand in for one, here one
     * that hands each picture on as it is, and its MediaMuxer writes the samples it gets one after
     * another with no MP4 boxes. So the file holds what the exporter gave the encoder: each kept
     * frame, shown again and captured from the image area, as one NV12 picture. No playable video is
     * made here; on a phone the same calls go to the phone's H.264 encoder and MP4 muxer.
     */
    @Test
    public void exportCineHandsEachKeptFrameToTheEncoderAndRecordsTheVideo() throws Exception {
        int width = (MainActivity.captureRoot.getWidth() + 8) / 8 * 8;
        int height = (MainActivity.captureRoot.getHeight() + 8) / 8 * 8;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("passing.avc").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat("video/avc", width, height)).setIsEncoder(true)
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar}).build())
                .build());
        ShadowMediaCodec.addEncoder("passing.avc", new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20, (in, out) -> out.put(in)));
        int kept = screen.playlistItems.size();

        screen.findViewById(AppResources.ViewIds.saveCineButton).performClick();
        waitFor("the video's record", () -> RecordDao.getInstance(null).getAll().size() == 1);

        DicomRecord record = RecordDao.getInstance(null).getAll().get(0);
        assertEquals(Arrays.asList("P1001", "LEE^ANNA", 1), Arrays.asList(record.code, record.name, record.type));
        assertTrue(record.uri.endsWith(".mp4"));
        byte[] video = Files.readAllBytes(new File(record.uri).toPath());
        int picture = width * height * 3 / 2;
        assertEquals(kept * picture, video.length);
        // the frames differ: each was shown before it was captured
        Set<String> frames = new HashSet<String>();
        for (int i = 0; i < kept; i++) {
            frames.add(Arrays.toString(Arrays.copyOfRange(video, i * picture, i * picture + width * height)));
        }
        assertTrue(frames.size() > 1);
        assertEquals(screen.getString(AppResources.StringIds.TOAST_SAVED), ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, screen.capturePreview.getVisibility());
    }
}
