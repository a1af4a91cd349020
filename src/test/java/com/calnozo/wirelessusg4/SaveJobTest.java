package com.calnozo.wirelessusg4;

import static com.calnozo.wirelessusg4.MainActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.view.View;

import com.calnozo.wirelessusg4.view.BaseImageView2;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.io.DicomInputStream;
import org.jcodec.api.FrameGrab;
import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.Codec;
import org.jcodec.common.MuxerTrack;
import org.jcodec.common.VideoCodecMeta;
import org.jcodec.common.io.FileChannelWrapper;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Size;
import org.jcodec.containers.mp4.muxer.MP4Muxer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import app.model.ReportBundle;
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
        // its pixel spacing (cm) is the picture's: its rows span the depth shown (mm)
        double spacing = Double.parseDouble(data.getSequence(Tag.SequenceOfUltrasoundRegions).get(0).getString(Tag.PhysicalDeltaY));
        assertEquals(Float.parseFloat(screen.depthLabel.getText().toString()) / 10, spacing * data.getInt(Tag.Rows, 0), 0.001);
        assertEquals(screen.getString(R.string.dicom_saved), ShadowToast.getTextOfLatestToast());
        DicomRecord record = RecordDao.getInstance(null).getAll().get(0);
        assertEquals(Arrays.asList("P1001", "LEE^ANNA", 0), Arrays.asList(record.code, record.name, record.type));
        assertTrue(new File(record.uri).isFile());
    }

    /**
     * Robolectric has neither an H.264 encoder nor an MP4 muxer: with no encoder, the export writes an
     * empty .mp4 and still records it (the code's own path), and its muxer writes the samples with no
     * MP4 boxes. Here JCodec stands in for the phone's two, so the file is a video that plays back.
     */
    @Test
    @Config(shadows = Mp4Muxer.class)
    public void exportCineWritesAPlayableVideoOfTheKeptFramesAndRecordsIt() throws Exception {
        int width = (MainActivity.captureRoot.getWidth() + 8) / 8 * 8;
        int height = (MainActivity.captureRoot.getHeight() + 8) / 8 * 8;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("jcodec.avc").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat("video/avc", width, height)).setIsEncoder(true)
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar}).build())
                .build());
        H264Encoder encoder = H264Encoder.createH264Encoder();
        ShadowMediaCodec.addEncoder("jcodec.avc", new ShadowMediaCodec.CodecConfig(1 << 21, 1 << 21,
                (in, out) -> encodeNv12(in, out, width, height, encoder)));
        int kept = screen.playlistItems.size();

        screen.findViewById(AppResources.ViewIds.saveCineButton).performClick();
        waitFor("the video's record", () -> RecordDao.getInstance(null).getAll().size() == 1);

        DicomRecord record = RecordDao.getInstance(null).getAll().get(0);
        assertEquals(Arrays.asList("P1001", "LEE^ANNA", 1), Arrays.asList(record.code, record.name, record.type));
        assertTrue(record.uri.endsWith(".mp4"));
        List<String> pictures = pictures(record.uri);
        // one picture a kept frame, and they differ: each was shown before it was captured
        assertEquals(kept, pictures.size());
        assertTrue(new HashSet<String>(pictures).size() > 1);
        assertEquals(screen.getString(AppResources.StringIds.TOAST_SAVED), ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, screen.capturePreview.getVisibility());

        // a second export in the same session plays back too
        screen.findViewById(AppResources.ViewIds.saveCineButton).performClick();
        waitFor("the second video's record", () -> RecordDao.getInstance(null).getAll().size() == 2);
        assertEquals(kept, pictures(RecordDao.getInstance(null).getAll().get(1).uri).size());
    }

    /** Once a cine is exported, its frames can be stepped through again: a swipe steps one back. */
    @Test
    public void afterACineExportASwipeStepsBackOneFrame() throws Exception {
        List<ReportBundle> kept = new ArrayList<ReportBundle>(screen.playlistItems);
        screen.findViewById(AppResources.ViewIds.saveCineButton).performClick();
        waitFor("the video's record", () -> RecordDao.getInstance(null).getAll().size() == 1);

        int shown = kept.indexOf(BaseImageView2.getCurrent().bundle);
        assertTrue(shown > 0);
        CineJobTest.swipe(BaseImageView2.getCurrent().touchView, 10, 200);
        waitFor("the frame before", () -> BaseImageView2.getCurrent().bundle == kept.get(shown - 1));
    }

    /**
     * The Y planes of a video's pictures. A video with no track is the 56 bytes JCodec's muxer
     * writes first, which JCodec's readers never get past, so that fails here.
     */
    static List<String> pictures(String path) throws Exception {
        assertTrue(new File(path).length() > 56);
        FrameGrab video = FrameGrab.createFrameGrab(NIOUtils.readableChannel(new File(path)));
        List<String> pictures = new ArrayList<String>();
        Picture picture;
        while ((picture = video.getNativeFrame()) != null) pictures.add(Arrays.toString(picture.getPlaneData(0)));
        return pictures;
    }

    /** The phone's H.264 encoder, for this test: each NV12 picture as a JCodec key frame. */
    static void encodeNv12(ByteBuffer in, ByteBuffer out, int width, int height, H264Encoder encoder) {
        if (!in.hasRemaining()) return;
        Picture picture = Picture.create(width, height, ColorSpace.YUV420J);
        byte[][] planes = picture.getData();
        for (int i = 0; i < width * height; i++) planes[0][i] = (byte) ((in.get() & 0xff) - 128);
        for (int i = 0; i < width * height / 4; i++) {
            planes[1][i] = (byte) ((in.get() & 0xff) - 128);
            planes[2][i] = (byte) ((in.get() & 0xff) - 128);
        }
        out.put(encoder.encodeIDRFrame(picture, ByteBuffer.allocate(width * height * 3)));
    }

    /** The phone's MP4 muxer, for this test: JCodec's, each sample a key frame as encodeNv12 makes it. */
    @Implements(MediaMuxer.class)
    public static class Mp4Muxer {
        FileChannelWrapper file;
        MP4Muxer mp4;
        MuxerTrack track;
        int frames;

        @Implementation
        protected void __constructor__(String path, int format) throws IOException {
            file = NIOUtils.writableChannel(new File(path));
            mp4 = MP4Muxer.createMP4MuxerToChannel(file);
        }

        @Implementation
        protected int addTrack(MediaFormat format) {
            track = mp4.addVideoTrack(Codec.H264, VideoCodecMeta.createSimpleVideoCodecMeta(new Size(
                    format.getInteger(MediaFormat.KEY_WIDTH), format.getInteger(MediaFormat.KEY_HEIGHT)), ColorSpace.YUV420J));
            return 0;
        }

        @Implementation
        protected void start() {
        }

        @Implementation
        protected void writeSampleData(int trackIndex, ByteBuffer data, MediaCodec.BufferInfo info) throws IOException {
            ByteBuffer sample = ByteBuffer.allocate(data.remaining()).put(data);
            sample.flip();
            track.addFrame(Packet.createPacket(sample, info.presentationTimeUs, 1000000, 100000, frames++, Packet.FrameType.KEY, null));
        }

        @Implementation
        protected void stop() throws IOException {
            mp4.finish();
            file.close();
        }

        @Implementation
        protected void release() {
        }
    }
}
