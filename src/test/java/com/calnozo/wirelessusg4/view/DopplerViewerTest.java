package com.calnozo.wirelessusg4.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.calnozo.wirelessusg4.AppConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.dicom.BitmapUtil;
import app.dsc.ColorData;
import app.dsc.Message2;
import app.dsc.PwData;
import app.dsc.ScanBuffer;
import app.measure.CurveMeasure;
import app.model.ReportBundle;
import app.wifi.stream.DeviceManager;

/**
 * Colour and PW frames reach the screen through the Doppler viewers as MainActivity's
 * displaySeries hands them on (ViewerTest.show), with the PW spectrum made by DeviceManager from
 * the gate's IQ samples as MainActivity does; the colour box is dragged through ScanViewer's
 * touch listener.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DopplerViewerTest {

    static final int FIRST = 20, LAST = 40, NEAR = 150, FAR = 350, PULSES = 128, FRAMES = 40;

    Activity activity;
    ViewerTest host = new ViewerTest();
    /** AppConfig's colour box before the test: the started app's tests drag the box from it. */
    final int[] roi = {AppConfig.roiLeft, AppConfig.roiRight, AppConfig.roiTop, AppConfig.roiBottom};

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        host.container = new LinearLayout(activity);
        BaseImageView2.clearInstances();
        ScanViewer.clearInstances();
        PwViewer.clearViewers();
        ScanBuffer.getInstance().clear();
        DeviceManager.getInstance().reset();
        AppConfig.setBaseline(2);
    }

    @After
    public void tearDown() {
        AppConfig.setMode(AppConfig.AppAction.B);
        AppConfig.frozen = true;
        AppConfig.setVesselFlowMode(false);
        AppConfig.setBaseline(0);
        AppConfig.setRange(roi[0], roi[1], roi[2], roi[3]);
    }

    /** The phantom's B frame with flow towards the probe in the colour box (lines, samples). */
    static Message2 colourFrame() {
        Message2 frame = ViewerTest.phantom(10, 100);
        ColorData color = new ColorData();
        color.firstLine = color.width = FIRST;
        color.lastLine = color.height = LAST;
        color.startPoint = color.offsetX = NEAR;
        color.endPoint = color.offsetY = FAR;
        color.image = new byte[(LAST - FIRST + 1) * ViewerTest.SAMPLES];
        java.util.Arrays.fill(color.image, (byte) 40);
        frame.data.put("color_data", color);
        return frame;
    }

    static boolean red(int pixel) {
        return ((pixel >> 16) & 0xff) > (pixel & 0xff) + 60;
    }

    ScanViewer showColour() {
        ScanViewer viewer = ScanViewer.obtain(activity, false, false);
        host.show(viewer, new ReportBundle(colourFrame()), 0, 1, ViewerTest.WIDTH, ViewerTest.HEIGHT);
        return viewer;
    }

    @Test
    public void colourFrameThroughScanViewerPaintsColourInsideTheBoxOnly() {
        ScanViewer viewer = showColour();
        Bitmap shown = BitmapUtil.captureView(viewer.colorView);
        ImageMapper mapper = GridContext.imageMapper;
        int coloured = 0;
        for (int y = 0; y < shown.getHeight(); y++) {
            for (int x = 0; x < shown.getWidth(); x++) {
                if (red(shown.getPixel(x, y))) {
                    PointF scan = mapper.toImagePoint(new PointF(x, y));
                    assertTrue(scan.x > FIRST - 1.5 && scan.x < LAST + 1.5);
                    assertTrue(scan.y > NEAR - 8 && scan.y < FAR + 8);
                    coloured++;
                }
            }
        }
        PointF centre = mapper.toViewPoint(new PointF((FIRST + LAST) / 2f, (NEAR + FAR) / 2f), 0);
        assertTrue(red(shown.getPixel((int) centre.x, (int) centre.y)));
        assertTrue(coloured > 500);
        // the box's outline runs through its corners
        PointF corner = mapper.toViewPoint(new PointF(FIRST, FAR), 0);
        assertEquals(corner.x, viewer.colorView.corners[2].x, 0.01);
        assertEquals(corner.y, viewer.colorView.corners[2].y, 0.01);
    }

    static MotionEvent touch(int action, PointF p) {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, p.x, p.y, 0);
    }

    @Test
    public void draggingTheBoxCornerResizesAppConfigsRoi() {
        ScanViewer viewer = showColour();
        AppConfig.setMode(AppConfig.AppAction.Color);
        AppConfig.frozen = false;
        AppConfig.setRoiHorizontal(FIRST, LAST, true);
        AppConfig.setRoiVertical(NEAR, FAR, true);
        ImageMapper mapper = GridContext.imageMapper;
        // the resize handle is the bottom-left corner; drag it 6 lines right and 40 samples deeper
        PointF from = mapper.toViewPoint(new PointF(FIRST, FAR), 0);
        PointF to = mapper.toViewPoint(new PointF(FIRST + 6, FAR + 40), 0);
        viewer.colorView.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, from));
        viewer.colorView.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, to));
        viewer.colorView.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, to));
        // symmetric about the centre: each side moves in by half the lines, out by half the samples
        assertEquals(FIRST + 3, AppConfig.getRoiLeft(), 1);
        assertEquals(LAST - 3, AppConfig.getRoiRight(), 1);
        assertEquals(NEAR - 20, AppConfig.getRoiTop(), 1);
        assertEquals(FAR - NEAR + 40, AppConfig.getRoiHeight(), 2);
    }

    /**
     * A PW frame: the phantom's B frame and the gate's IQ samples of flow whose Doppler shift is
     * bin cycles per 128 pulses (towards the probe), with its spectrum display as MainActivity
     * makes it.
     */
    static ReportBundle pwFrame(int bin, double[] phase) {
        byte[] line = new byte[PULSES * 2];
        for (int p = 0; p < PULSES; p++) {
            phase[0] += 2 * Math.PI * bin / DeviceManager.BINS;
            line[2 * p] = (byte) Math.round(100 * Math.cos(phase[0]));
            line[2 * p + 1] = (byte) Math.round(100 * Math.sin(phase[0]));
        }
        PwData pw = new PwData();
        pw.lineData = line;
        pw.prf = 4000;
        pw.frequency = 5;
        pw.line = 32;
        pw.gateStart = 200;
        pw.gateEnd = 220;
        Message2 frame = ViewerTest.phantom(10, 100);
        frame.data.put("pw_data", pw);
        ReportBundle bundle = new ReportBundle(frame);
        bundle.payload = DeviceManager.getInstance().processLine(pw.lineData);
        return bundle;
    }

    /** The velocity of frame k, in FFT bins: a rise from 6 to 36 and back, one cardiac cycle. */
    static int velocity(int k) {
        return 6 + (int) Math.round(30 * Math.sin(Math.PI * k / FRAMES));
    }

    void showPw(BaseImageView2 viewer) {
        double[] phase = {0};
        for (int k = 0; k < FRAMES; k++) {
            host.show(viewer, pwFrame(velocity(k), phase), k, FRAMES, 660, 256);
        }
    }

    @Test
    public void pwSeriesThroughPwViewerAddsSpectrumColumnsFollowingTheVelocity() {
        PwViewer viewer = PwViewer.getViewer(activity, false, false);
        showPw(viewer);
        Bitmap spectrum = BitmapUtil.captureView(viewer.motionView);
        int w = spectrum.getWidth() - 160, h = spectrum.getHeight();
        int columns = DeviceManager.getInstance().columnsPerLine;
        // frame k's columns are the newest but (FRAMES - k); the last of each, whose 128 pulses
        // are all that frame's, is checked
        for (int k = 4; k < FRAMES; k += 5) {
            int column = DeviceManager.COLUMNS - (FRAMES - k - 1) * columns - 1;
            int x = (int) ((column + 0.5f) * w / DeviceManager.COLUMNS);
            int row = 0;
            for (int y = 1; y < h / 2 - 4; y++) {
                if ((spectrum.getPixel(x, y) & 0xff) > (spectrum.getPixel(x, row) & 0xff)) row = y;
            }
            // baseline 2: zero velocity on row 63 of 128, each bin one row higher
            assertEquals((63 - velocity(k)) * h / 128f, row, 2.5 * h / 128f);
        }
        // before the series, nothing
        assertEquals(0, spectrum.getPixel(w / 10, h / 4) & 0xff);
    }

    @Test
    public void pwDscorViewerOnFreezeTracesTheEnvelope() throws Exception {
        AppConfig.setVesselFlowMode(true);
        PwDscorViewer viewer = PwDscorViewer.getInstance(activity, false, false);
        showPw(viewer);
        viewer.setMode(0);
        CurveMeasure curve = null;
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            curve = (CurveMeasure) viewer.markView.renderer.findMirrored();
            if (curve != null && curve.spectrumData != null) break;
        }
        assertNotNull(curve.spectrumData);
        int columns = DeviceManager.getInstance().columnsPerLine;
        for (int k = 4; k < FRAMES; k += 5) {
            int column = DeviceManager.COLUMNS - (FRAMES - k - 1) * columns - 1;
            // the envelope lies just above the peak of the flow, which is (63 - velocity) rows down
            int row = curve.spectrumData[column];
            assertTrue("frame " + k + " row " + row, row <= 63 - velocity(k) && row >= 63 - velocity(k) - 4);
        }
        // no flow before the series: the curve stays on the baseline
        assertEquals(64, curve.spectrumData[10]);
    }
}
