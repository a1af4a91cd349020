package com.calnozo.wirelessusg4.view;

import static app.dsc.DscProcessorTest.brightest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.dicom.BitmapUtil;
import app.dsc.BData;
import app.dsc.Message2;
import app.dsc.ScanBuffer;
import app.dsc.ScanResult;
import app.model.ReportBundle;

import java.util.Arrays;
import java.util.Date;

/**
 * Frames of a phantom reach the screen through the viewers as MainActivity's displaySeries hands
 * them on: attach, setBundle, setHandler, setFrameData, setFrameIndex.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewerTest {

    static final int LINES = 64, SAMPLES = 512, WIDTH = 200, HEIGHT = 150;
    static final float APERTURE = (float) Math.toRadians(60);

    Activity activity;
    LinearLayout container;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        container = new LinearLayout(activity);
        BaseImageView2.clearInstances();
        MarkPanelView.clearInstances();
        BaseImageView.clearInstances();
        ScanBuffer.getInstance().clear();
    }

    /** Sector lines of a faint level with one bright reflector at (line, sample). */
    static Message2 phantom(int line, int sample) {
        BData b = new BData();
        b.lineCount = LINES;
        b.sampleCount = SAMPLES;
        b.angle = APERTURE;
        b.image = new byte[LINES * SAMPLES];
        Arrays.fill(b.image, (byte) 20);
        for (int l = line - 1; l <= line + 1; l++) {
            for (int s = sample - 4; s <= sample + 4; s++) b.image[l * SAMPLES + s] = (byte) 255;
        }
        Message2 frame = new Message2();
        frame.date = new Date();
        frame.data.put("b_data", b);
        return frame;
    }

    void show(BaseImageView2 viewer, ReportBundle bundle, int index, int count, int width, int height) {
        BaseImageView2.attach(container, viewer);
        container.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        container.layout(0, 0, width, height);
        viewer.setBundle(bundle);
        viewer.setHandler(new Handler(Looper.getMainLooper()));
        viewer.setFrameData(bundle.payload);
        viewer.setFrameIndex(index, count);
    }

    /** Where the reflector must appear: apex at the top centre, lines fanned over the aperture. */
    static PointF expected(int line, int sample) {
        double angle = APERTURE * (line / (LINES - 1.0) - 0.5), radius = (double) sample / SAMPLES * HEIGHT;
        return new PointF((float) ((WIDTH - 1) / 2.0 + radius * Math.sin(angle)), (float) (radius * Math.cos(angle)));
    }

    @Test
    public void bFrameShowsTheReflectorAtItsDepthAndAngleAndDeeperMovesItDown() {
        MarkPanelView viewer = MarkPanelView.getInstance(activity, false, false);
        show(viewer, new ReportBundle(phantom(44, 200)), 0, 2, WIDTH, HEIGHT);
        assertTrue(BaseImageView2.getCurrent() == viewer);
        PointF spot = brightest(BitmapUtil.captureView(viewer.rootLayout));
        PointF want = expected(44, 200);
        assertEquals(want.x, spot.x, 1.5);
        assertEquals(want.y, spot.y, 1.5);

        show(viewer, new ReportBundle(phantom(44, 400)), 1, 2, WIDTH, HEIGHT);
        PointF deeper = brightest(BitmapUtil.captureView(viewer.rootLayout));
        want = expected(44, 400);
        assertEquals(want.x, deeper.x, 1.5);
        assertEquals(want.y, deeper.y, 1.5);
        assertTrue(deeper.y > spot.y + 50);
    }

    @Test
    public void mModeSeriesDrawsTheLineHistory() {
        BaseImageView viewer = BaseImageView.getInstance(activity, false, false);
        int frames = 30, mLine = 32;
        for (int k = 0; k < frames; k++) {
            // the reflector on the M line comes 10 samples nearer the probe each frame
            ScanResult result = ScanResult.create(phantom(mLine, 400 - 10 * k), mLine);
            show(viewer, new ReportBundle(result), k, frames, WIDTH, 2 * SAMPLES);
        }
        // the history fills the right 30 of 100 columns, newest on the right, one sample per pixel
        Bitmap motion = BitmapUtil.captureView(viewer.motionView);
        assertEquals(SAMPLES, motion.getHeight());
        for (int k = 0; k < frames; k++) {
            int x = (100 - frames + k) * WIDTH / 100 + 1;
            int row = 0;
            for (int y = 1; y < SAMPLES - 30; y++) {
                if ((motion.getPixel(x, y) & 0xff) > (motion.getPixel(x, row) & 0xff)) row = y;
            }
            assertEquals(400 - 10 * k, row, 4);
        }
        assertEquals(0, motion.getPixel((100 - frames - 1) * WIDTH / 100, 200) & 0xff);
    }
}
