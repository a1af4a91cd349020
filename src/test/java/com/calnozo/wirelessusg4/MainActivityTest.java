package com.calnozo.wirelessusg4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.calnozo.wirelessusg4.view.BaseImageView2;
import com.calnozo.wirelessusg4.view.ColorScalePanel;
import com.calnozo.wirelessusg4.view.MarkPanelView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.dicom.BitmapUtil;
import app.dsc.PwData;
import app.probe.ImageFrameProcessor;
import app.probe.ParamPacketBuilder;
import app.probe.PrinterManager;
import app.probe.PrinterManagerTest;
import app.probe.ProbeSession;
import app.probe.UdpReceiver;
import settings.SettingsStore;
import standin.ParamProbeStandIn;
import standin.ProbeStandIn;
import standin.ScanProbeStandIn;
import standin.UnitProbeStandIn;
import standin.UsbProbeFeed;
import standin.Waits;
import ultrasound.DeviceConnection;
import usb.Scheduler;

/**
 * The app started as a phone starts it (MyApplication, then MainActivity) with the ultrasound
 * probe stand-in on this machine: it finds the probe by its beacon and images from it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    ProbeStandIn standIn;
    ActivityController<MainActivity> controller;
    MainActivity activity;
    @Rule
    public TestName test = new TestName();

    static void waitFor(String what, BooleanSupplier condition) {
        Waits.until(what, 20000, condition);
    }

    @Before
    public void setUp() throws Exception {
        DeviceConnection.HOST = "127.0.0.1";
        // the app listens for the beacon on 52012; wait out a listener of an earlier test
        waitFor("port 52012 free", Waits::beaconPortFree);
        // the app.probe stack's test starts an SH-2R, whose name the app shows as its device's label
        boolean appProbe = test.getMethodName().contains("PrinterManager");
        // the P-C stand-in (a UX-2CS, two image units) is found by the same beacon, under its label
        boolean units = test.getMethodName().contains("Ux2cs");
        // the USB probe's test attaches a US-1C, its transfers answered by the USB stand-in, and starts no Wi-Fi probe
        boolean usb = test.getMethodName().contains("Usb");
        // the UX-2CS attached over USB (product 0xBCFF, named by its product name) streams over
        // TCP in ScanPacketBuilder's dialect, from its own stand-in
        boolean scanPackets = usb && units;
        if (usb) {
            Scheduler.instance = null;
            PrinterManagerTest.FedUsbConnection.feed = scanPackets ? null : new UsbProbeFeed("US-1C 0001");
            shadowOf((UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE))
                    .addOrUpdateUsbDevice(scanPackets ? PrinterManagerTest.usbProbe(0x04B4, 0xBCFF, "UX-2CS")
                            : PrinterManagerTest.usbProbe(0x04B4, 0xBC0C, "US-1C"), true);
        }
        if (appProbe) {
            PrinterManager.instance = null;
            UdpReceiver.instance = null;
        }
        standIn = scanPackets ? new ScanProbeStandIn("UX-2CS 0077") : usb ? null : units ? new UnitProbeStandIn("UX-2CS 0077")
                : appProbe ? new ParamProbeStandIn("SH-2R 0001") : new ProbeStandIn("SL-3 0001");
        if (standIn != null) standIn.start();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        String name = scanPackets ? "UXC00001" : usb ? "USC00001" : units ? "UXC77" : appProbe ? "WHP01" : "SL-3 0001";
        waitFor("the probe's name", () -> activity.titleText.getText().toString().equals(name));
    }

    @After
    public void tearDown() throws Exception {
        PrinterManager manager = PrinterManager.instance;
        if (manager != null) {
            // the polling loop ends after the refresh it may still run, also when the connection
            // stopped it just before: it ends while the probe is still about, so no refresh opens
            // the beacon port or a transport after the test
            manager.stopPolling();
            PrinterManager.executor.shutdown();
            PrinterManager.executor.awaitTermination(5, TimeUnit.SECONDS);
        }
        if (controller != null) controller.pause().stop().destroy();
        if (standIn != null) standIn.stop();
        PrinterManagerTest.FedUsbConnection.feed = null;
        if (manager != null && manager.scanner != null) {
            // its beacon receiver frees port 52012 (awaited below)
            manager.scanner.close();
        }
        // the app.probe probe's connection outlives the activity (its listener is removed first)
        AppConfig.reset();
        Waits.awaitBeaconPortFree();
    }

    /** Frames counted as they reach the screen: the playlist only grows while they come. */
    int shown() {
        return activity.playlistItems.size();
    }

    @Test
    public void findsTheProbeByItsBeaconAndShowsItsFramesInTheBViewer() throws Exception {
        // a connected probe comes up frozen; the freeze button starts it
        activity.freezeIcon.performClick();
        waitFor("frames", () -> shown() >= 3);
        assertTrue(BaseImageView2.getCurrent() instanceof MarkPanelView);
        View viewer = BaseImageView2.getCurrent().rootView;
        assertSame(activity.bottomPanel2, viewer.getParent());
        // the probe's first exam preset (thyroid) is applied on connecting
        assertEquals("80", activity.gainLabel.getText().toString());
        assertEquals("" + (float) ProbeStandIn.ZOOM_DEPTHS[standIn.zoom], activity.depthLabel.getText().toString());
    }

    @Test
    public void theFreezeButtonStopsTheFramesAndASecondPressRestartsThem() throws Exception {
        activity.freezeIcon.performClick();
        waitFor("frames", () -> shown() >= 3 && activity.busy);
        assertEquals(View.VISIBLE, activity.leftToolIcon.getVisibility());

        activity.freezeIcon.performClick();
        waitFor("the frozen state", () -> !activity.busy && !standIn.running);
        assertEquals(View.VISIBLE, activity.rightToolIcon.getVisibility());
        assertEquals(View.GONE, activity.leftToolIcon.getVisibility());
        Waits.awaitSettled(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return shown();
        });
        int frozen = shown();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(frozen, shown());

        activity.freezeIcon.performClick();
        waitFor("frames again", () -> activity.busy && shown() >= 3);
    }

    @Test
    public void rotatingToLandscapeSwapsTheLayoutAndKeepsImaging() throws Exception {
        activity.freezeIcon.performClick();
        waitFor("frames", () -> shown() >= 3);

        RuntimeEnvironment.setQualifiers("+land");
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);

        LinearLayout screen = (LinearLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(LinearLayout.HORIZONTAL, screen.getOrientation());
        assertEquals(2, activity.orientationMode);
        int before = shown();
        waitFor("frames in the new layout", () -> BaseImageView2.getCurrent().rootView.getParent() == activity.bottomPanel2
                && shown() > before);
    }

    @Test
    public void findsTheAppProbeStandInThroughPrinterManagerAndShowsItsFramesInTheBViewer() throws Exception {
        assertTrue(AppConfig.sensor instanceof ProbeSession);
        // a Wi-Fi probe comes up frozen; the freeze button starts its frames
        assertEquals(0, shown());
        activity.freezeIcon.performClick();
        waitFor("frames", () -> shown() >= 3 && activity.busy);
        assertTrue(BaseImageView2.getCurrent() instanceof MarkPanelView);
        assertSame(activity.bottomPanel2, BaseImageView2.getCurrent().rootView.getParent());
        // the viewer the frames went to took the live state DeviceListener keeps in busy
        assertEquals(1, BaseImageView2.getCurrent().getMode());
        assertEquals("SH-2R", activity.currentEntry.header.probeModel);
        // the exam type is kept under the probe's name
        assertEquals("SH-2R 0001", AppConfig.getProbeName());

        activity.freezeIcon.performClick();
        waitFor("the frozen state", () -> !activity.busy && !standIn.running);
        assertEquals(View.VISIBLE, activity.rightToolIcon.getVisibility());
        assertEquals(0, BaseImageView2.getCurrent().getMode());
    }

    @Test
    public void theAppProbesExamTypesThroughPrinterManagerAreListedAndOneIsApplied() throws Exception {
        // the SH-2R's transducer has one preset, its default one, applied on connecting
        waitFor("the preset label", () -> activity.averageText.getText().toString().equals("Default"));
        ListView presets = PresetsJobTest.openPresets(activity);
        assertEquals(1, presets.getChildCount());
        PresetsJobTest.row(presets, "Default").performClick();
        JSONObject preset = SettingsStore.getInstance(null).getPreset("SH-2R 0001", "DEFAULT");
        waitFor("the preset on the probe", () -> standIn.gainCode == preset.optInt("gain") && standIn.zoom == preset.optInt("zoom"));
        assertEquals(View.VISIBLE, activity.averageText.getVisibility());
        assertEquals("DEFAULT", SettingsStore.getInstance(null).getExamType("SH-2R 0001"));
    }

    @Test
    public void colourModeOfTheAppProbeThroughPrinterManagerShowsItsFlowInTheColourViewer() throws Exception {
        activity.freezeIcon.performClick();
        waitFor("frames", () -> shown() >= 3);
        activity.findViewById(AppResources.ViewIds.colorModeButton).performClick();
        BaseImageView2 viewer = ModesJobTest.showing("color_data");
        assertEquals(ColorScalePanel.class, viewer.getClass());
        assertEquals(2, ((ParamProbeStandIn) standIn).modeBits);
        waitFor("flow in colour", () -> ModesJobTest.count(BitmapUtil.captureView(viewer.imageView), 0, 1, true) > 50);
    }

    @Test
    public void powerModeOfTheAppProbeThroughPrinterManagerReachesIt() throws Exception {
        ParamProbeStandIn probe = (ParamProbeStandIn) standIn;
        activity.findViewById(AppResources.ViewIds.colorModeButton).performClick();
        waitFor("colour on the probe", () -> probe.modeBits == 2 && probe.colorBlocks > 0);
        // the 58 85 block goes out every second heartbeat: power is pressed right after one of
        // those, so the heartbeat next after the press sends none
        ParamPacketBuilder commands = (ParamPacketBuilder)
                ((ImageFrameProcessor) ((ProbeSession) AppConfig.sensor).getScanSetup().pipeline).outputSink;
        int turn = commands.colorCounter;
        waitFor("the 58 85 block's turn", () -> commands.colorCounter % 2 == 0 && commands.colorCounter != turn);
        activity.findViewById(AppResources.ViewIds.pdiModeButton).performClick();
        waitFor("power on the probe", () -> probe.power);
    }

    @Test
    public void pwModeOfTheAppProbeThroughPrinterManagerPlaysItsAudio() throws Exception {
        activity.freezeIcon.performClick();
        waitFor("frames", () -> shown() >= 3);
        activity.findViewById(AppResources.ViewIds.pwModeButton).performClick();
        ModesJobTest.assertAudioPlays((PwData) ModesJobTest.showing("pw_data").bundle.header.data.get("pw_data"));
    }

    @Test
    public void aUx2csThroughPrinterManagerGoesLiveInBColourPowerAndPw() throws Exception {
        goesLiveInBColourPowerAndPw("UX-2CS");
    }

    /**
     * The UX-2CS PrinterFactory.createAltDevice makes (ProbeSession2: ImageUnitProbe, ScanPacketBuilder,
     * BuilderFactoryB, CompoundRawProcessor), found over USB, goes live as the Wi-Fi one does.
     */
    @Test
    public void aUx2csAttachedOverUsbThroughPrinterManagerGoesLiveInBColourPowerAndPw() throws Exception {
        goesLiveInBColourPowerAndPw("UX-2CS");
    }

    @Test
    @Config(shadows = PrinterManagerTest.FedUsbConnection.class)
    public void anAttachedUsbProbeThroughPrinterManagerGoesLiveOnScreen() throws Exception {
        UsbProbeFeed probe = PrinterManagerTest.FedUsbConnection.feed;
        // a USB probe comes up frozen too; the freeze button starts it, and its status request tells the app it is live;
        // its mode table has colour, power and PW: 32 extra lines a frame, which the link reads with the B lines
        goesLiveInBColourPowerAndPw("US-1C");
        // a second press freezes the probe, and its frames stop
        activity.freezeIcon.performClick();
        waitFor("the frozen state", () -> !activity.busy && !probe.running);
        Waits.awaitSettled(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return shown();
        });
    }

    /**
     * The freeze button starts the probe: B with bright pixels, then colour, power and PW (its mode
     * table has them) reach their viewers, its frames carrying its model, which DeviceListener
     * checks in colour and PW, and PW frames keep coming.
     */
    void goesLiveInBColourPowerAndPw(String model) throws Exception {
        activity.freezeIcon.performClick();
        waitFor("frames", () -> shown() >= 3 && activity.busy);
        assertEquals(model, activity.currentEntry.header.probeModel);
        BaseImageView2 viewer = BaseImageView2.getCurrent();
        assertTrue(viewer instanceof MarkPanelView);
        waitFor("the B image", () -> ModesJobTest.count(BitmapUtil.captureView(viewer.imageView), 0, 1, false) > 20);
        activity.findViewById(AppResources.ViewIds.colorModeButton).performClick();
        BaseImageView2 colour = ModesJobTest.showing("color_data");
        assertEquals(model, colour.bundle.header.probeModel);
        waitFor("flow in colour", () -> ModesJobTest.count(BitmapUtil.captureView(colour.imageView), 0, 1, true) > 50);
        activity.findViewById(AppResources.ViewIds.pdiModeButton).performClick();
        BaseImageView2 power = ModesJobTest.showing("power_data");
        waitFor("power", () -> ModesJobTest.count(BitmapUtil.captureView(power.imageView), 0, 1, true) > 50);
        activity.findViewById(AppResources.ViewIds.pwModeButton).performClick();
        BaseImageView2 pw = ModesJobTest.showing("pw_data");
        int before = shown();
        waitFor("PW frames", () -> shown() > before + 3);
        waitFor("the spectrum", () -> ModesJobTest.count(BitmapUtil.captureView(pw.imageView), 0.75f, 1, false) > 20);
    }
}
