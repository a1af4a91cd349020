package com.calnozo.wirelessusg4;

import static com.calnozo.wirelessusg4.MainActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.calnozo.wirelessusg4.view.BaseImageView;
import com.calnozo.wirelessusg4.view.BaseImageView2;
import com.calnozo.wirelessusg4.view.ColorScalePanel;
import com.calnozo.wirelessusg4.view.GridContext;
import com.calnozo.wirelessusg4.view.MarkPanelView;
import com.calnozo.wirelessusg4.view.PwDscorViewer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import app.dicom.BitmapUtil;
import app.dsc.PwData;
import app.wifi.stream.AudioPlayer;
import standin.ColorProbeStandIn;
import standin.Waits;

/**
 * The mode buttons of the started app switch the colour probe stand-in (a DW-L1, a PA-3C for HPRF)
 * between its modes, each mode's frames reach their viewer, and the colour and PW controls reach
 * the probe.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ModesJobTest {
    ColorProbeStandIn standIn = new ColorProbeStandIn("DW-L1 0001");
    ActivityController<MainActivity> app;
    MainActivity screen;
    @Rule
    public TestName test = new TestName();

    @Before
    public void setUp() throws Exception {
        // HPRF is the PA-3C's
        if (test.getMethodName().startsWith("hprf")) standIn = new ColorProbeStandIn("PA-3C 0001");
        app = StartedApp.start(standIn);
        screen = StartedApp.live(app);
    }

    @After
    public void tearDown() {
        if (app != null) StartedApp.stop(app);
        standIn.stop();
        AppConfig.setMode(AppConfig.AppAction.B);
    }

    void press(int id) {
        screen.findViewById(id).performClick();
    }

    /** The current viewer once it shows frames carrying this data. */
    static BaseImageView2 showing(String data) throws InterruptedException {
        waitFor(data, () -> BaseImageView2.getCurrent().bundle.header.data.containsKey(data));
        return BaseImageView2.getCurrent();
    }

    /** Pixels in rows from..to (fractions of the height) whose red and blue differ, or bright ones. */
    static int count(Bitmap b, float from, float to, boolean colour) {
        int n = 0;
        for (int y = (int) (from * b.getHeight()); y < to * b.getHeight(); y++) {
            for (int x = 0; x < b.getWidth(); x++) {
                int p = b.getPixel(x, y);
                if (colour ? Math.abs(((p >> 16) & 0xff) - (p & 0xff)) > 60 : (p & 0xff) > 60) n++;
            }
        }
        return n;
    }

    @Test
    public void colourModeShowsTheStandInsFlowInColour() throws Exception {
        press(AppResources.ViewIds.colorModeButton);
        BaseImageView2 viewer = showing("color_data");
        assertEquals(ColorScalePanel.class, viewer.getClass());
        assertEquals(2, standIn.modeBits);
        waitFor("flow in colour", () -> count(BitmapUtil.captureView(viewer.imageView), 0, 1, true) > 50);
    }

    @Test
    public void pwModeShowsTheSpectrumOfTheGate() throws Exception {
        BaseImageView2 viewer = showsTheSpectrum(AppResources.ViewIds.pwModeButton);
        assertEquals(AppConfig.getCursorX(), standIn.gateLine);
        // its audio plays through AudioPlayer's track, at the PW PRF
        assertAudioPlays((PwData) viewer.bundle.header.data.get("pw_data"));
    }

    /** AudioPlayer made its track at the PRF of this PW frame and passes the frames' audio to it. */
    static void assertAudioPlays(PwData pw) throws InterruptedException {
        AudioPlayer player = AudioPlayer.getInstance();
        waitFor("the PW audio", () -> player.track != null && player.sampleRate == (int) pw.prf && player.bufferFull);
    }

    @Test
    public void hprfOnAPa3cShowsTheSpectrumOfTheGate() throws Exception {
        showsTheSpectrum(AppResources.ViewIds.hprfButton);
        assertEquals(4, AppConfig.getPrf());
    }

    /** The PW viewer the button shows, the probe in PW, once the spectrum strip under the B image is drawn. */
    BaseImageView2 showsTheSpectrum(int button) throws InterruptedException {
        press(button);
        BaseImageView2 viewer = showing("pw_data");
        assertEquals(PwDscorViewer.class, viewer.getClass());
        assertEquals(3, standIn.modeBits);
        waitFor("the spectrum", () -> count(BitmapUtil.captureView(viewer.imageView), 0.75f, 1, false) > 20);
        return viewer;
    }

    @Test
    public void powerBmAndBModesReachTheirViewers() throws Exception {
        press(AppResources.ViewIds.pdiModeButton);
        assertEquals(ColorScalePanel.class, showing("power_data").getClass());
        press(AppResources.ViewIds.bmModeButton);
        waitFor("the M-mode viewer", () -> BaseImageView2.getCurrent() instanceof BaseImageView);
        press(AppResources.ViewIds.bModeButton);
        waitFor("the B viewer", () -> BaseImageView2.getCurrent() instanceof MarkPanelView && standIn.modeBits == 0);
    }

    @Test
    public void freezingInColourStopsTheFramesAndUnfreezingBringsColourBack() throws Exception {
        press(AppResources.ViewIds.colorModeButton);
        showing("color_data");
        press(AppResources.ViewIds.freezeButton);
        waitFor("the frozen probe and viewer", () -> !standIn.running && !screen.busy
                && BaseImageView2.getCurrent().getMode() == 0);
        Waits.awaitSettled(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return screen.playlistItems.size();
        });
        int frozen = screen.playlistItems.size();
        Thread.sleep(400);
        waitFor("no more frames", () -> screen.playlistItems.size() == frozen);

        press(AppResources.ViewIds.freezeButton);
        waitFor("colour frames again", () -> standIn.running && standIn.modeBits == 2
                && BaseImageView2.getCurrent().getMode() == 1 && screen.playlistItems.size() >= 3);
        showing("color_data");
    }

    @Test
    public void colourAndPwControlsReachTheProbe() throws Exception {
        press(AppResources.ViewIds.colorModeButton);
        BaseImageView2 viewer = showing("color_data");
        int colourGain = AppConfig.getColorGain();
        press(AppResources.ViewIds.flowGainUpButton);
        waitFor("the colour gain", () -> standIn.colorGain == colourGain + 5);

        // the colour box's bottom-left corner dragged 8 lines right and 40 samples deeper
        int left = AppConfig.getRoiLeft(), bottom = AppConfig.getRoiTop() + AppConfig.getRoiHeight();
        PointF from = GridContext.scanConverter.toScreen(new PointF(left, bottom), AppConfig.getDepth());
        PointF to = GridContext.scanConverter.toScreen(new PointF(left + 8, bottom + 40), AppConfig.getDepth());
        touch(viewer.imageView, MotionEvent.ACTION_DOWN, from);
        touch(viewer.imageView, MotionEvent.ACTION_MOVE, to);
        touch(viewer.imageView, MotionEvent.ACTION_UP, to);
        waitFor("the box on the probe", () -> standIn.table[0] == left + 4 && standIn.boxStart + standIn.boxSpan >= bottom + 16);
        // its left edge dragged to 8 lines from the right one (an edge moves half the drag), fewer
        // lines than the probe takes: the box kept is the probe's
        int first = standIn.table[0], last = standIn.table[15];
        PointF corner = GridContext.scanConverter.toScreen(new PointF(first, AppConfig.getRoiTop() + AppConfig.getRoiHeight()), AppConfig.getDepth());
        PointF narrow = GridContext.scanConverter.toScreen(new PointF(first + 2 * (last - 8 - first), AppConfig.getRoiTop() + AppConfig.getRoiHeight()), AppConfig.getDepth());
        touch(viewer.imageView, MotionEvent.ACTION_DOWN, corner);
        touch(viewer.imageView, MotionEvent.ACTION_MOVE, narrow);
        touch(viewer.imageView, MotionEvent.ACTION_UP, narrow);
        assertEquals(first, AppConfig.getRoiLeft());
        assertEquals(last, AppConfig.getRoiRight());

        press(AppResources.ViewIds.pwModeButton);
        showing("pw_data");
        int pwGain = AppConfig.getPwGain(), volume = AppConfig.getSampleVolume();
        press(AppResources.ViewIds.flowGainUpButton);
        press(AppResources.ViewIds.sampleVolumeButton);
        waitFor("the PW gain and gate", () -> standIn.pwGain == pwGain + 5 && standIn.gateLength == volume + 1);
    }

    static void touch(View view, int action, PointF p) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, p.x, p.y, 0));
    }
}
