package com.calnozo.wirelessusg4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.dsc.Message2;
import app.probe.DefaultSensor;
import app.probe.DeviceDescriptor;
import app.probe.PrinterManager;
import app.probe.UdpReceiver;
import standin.ParamProbeStandIn;
import standin.ProbeStandIn;
import standin.Waits;
import ultrasound.BaseTask;
import ultrasound.DeviceConnection;
import ultrasound.DeviceHub;
import usb.Scheduler;

/**
 * The controls through AppConfig to an SL-3 on the probe stand-in, started as the app starts the
 * ultrasound stack (applyDefaults: hub, model list, workers).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppConfigTest {

    static class Recorder extends BaseTask {
        final List<Boolean> links = new CopyOnWriteArrayList<>();
        final List<Message2> frames = new CopyOnWriteArrayList<>();

        @Override
        public void onConnectionChanged(boolean connected) {
            links.add(connected);
        }

        @Override
        public void onDataReceived(Message2 message) {
            frames.add(message);
        }
    }

    /** What MainActivity's DeviceListener does with the app.probe stack's news, as far as AppConfig goes. */
    static class Listener implements PrinterManager.Listener {
        final List<Message2> frames = new CopyOnWriteArrayList<>();

        @Override
        public void onConnection(boolean connected, DefaultSensor sensor) {
            AppConfig.reset();
            if (connected) {
                AppConfig.setSensor(sensor);
                AppConfig.setConnected(true);
            }
        }

        @Override
        public void onRawImage(Message2 msg) {
            frames.add(msg);
        }

        @Override
        public void onDevices(List<String> keys) {
        }

        @Override
        public void onEnabled(boolean live) {
        }

        @Override
        public void onStatus(DeviceDescriptor status) {
        }

        @Override
        public void onNotice(Map<String, Object> notice) {
        }
    }

    ProbeStandIn standIn;
    DeviceHub hub;
    Recorder recorder = new Recorder();
    Listener listener = new Listener();
    ExecutorService executor;
    @Rule
    public TestName test = new TestName();

    static void waitFor(String what, BooleanSupplier condition) {
        Waits.until(what, 15000, condition);
    }

    @Before
    public void setUp() throws Exception {
        DeviceConnection.HOST = "127.0.0.1";
        // The hub listens for the beacon on 52012; wait out another listener still holding it.
        waitFor("port 52012 free", Waits::beaconPortFree);
        if (test.getMethodName().contains("AppProbe")) {
            // the app.probe stack, as MainActivity starts it for a model of DEVICE_LIST
            PrinterManager.instance = null;
            UdpReceiver.instance = null;
            standIn = new ParamProbeStandIn("SH-2R 0001");
            standIn.start();
            // MainActivity has made the USB watch that PrinterManager asks first
            Scheduler.getInstance(RuntimeEnvironment.getApplication());
            executor = Executors.newCachedThreadPool();
            PrinterManager.setExecutor(executor);
            PrinterManager.getInstance(RuntimeEnvironment.getApplication()).addListener(listener);
            PrinterManager.getInstance(null).startPolling(AppConfig.DEVICE_LIST);
            waitFor("connected", () -> AppConfig.connected);
            return;
        }
        standIn = new ProbeStandIn("SL-3 0001");
        standIn.start();
        AppConfig.applyDefaults(RuntimeEnvironment.getApplication());
        hub = DeviceHub.getInstance(null);
        hub.addHandler(recorder);
        waitFor("link up", () -> recorder.links.contains(true));
        // the session's link-up commands (the descriptor's gain and depth, frozen) have reached it
        waitFor("link-up settings", () -> standIn.zoom == hub.getDevice().getZoomLevel());
    }

    @After
    public void tearDown() throws Exception {
        if (hub != null) {
            hub.shutdown();
            hub.release();
        }
        PrinterManager manager = PrinterManager.instance;
        if (executor != null && manager != null) {
            manager.stopPolling();
            manager.onDisconnected();
            executor.shutdown();
            executor.awaitTermination(5, TimeUnit.SECONDS);
            if (manager.scanner != null) manager.scanner.close();
        }
        if (standIn != null) standIn.stop();
        Waits.awaitBeaconPortFree();
    }

    @Test
    public void toggleFreezeStopsTheFramesAndASecondToggleRestartsThem() throws Exception {
        assertFalse(standIn.running);
        AppConfig.toggleFreeze();
        waitFor("frames", () -> recorder.frames.size() >= 2);
        assertFalse(AppConfig.frozen);
        waitFor("the probe reports it runs", () -> hub.getSession().isBusy());

        AppConfig.toggleFreeze();
        waitFor("the probe stops streaming", () -> !standIn.running);
        assertTrue(AppConfig.frozen);
        waitFor("the probe reports it is frozen", () -> !hub.getSession().isBusy());

        int seen = recorder.frames.size();
        AppConfig.toggleFreeze();
        waitFor("frames again", () -> recorder.frames.size() >= seen + 2);
    }

    @Test
    public void gainAndZoomInReachTheProbe() throws Exception {
        int gain = AppConfig.getGain();
        AppConfig.setGain(gain + 2);
        waitFor("gain " + (gain + 2), () -> standIn.gain() == gain + 2);

        int level = AppConfig.getLevel();
        AppConfig.zoomIn();
        waitFor("depth level " + (level + 1), () -> standIn.zoom == level + 1);
        assertEquals(level + 1, AppConfig.getLevel());
    }

    @Test
    public void toggleFreezeGainAndZoomInReachTheAppProbeStacksProbe() throws Exception {
        DefaultSensor sensor = PrinterManager.getInstance(null).getConnectionState();
        assertFalse(standIn.running);
        AppConfig.toggleFreeze();
        waitFor("frames", () -> listener.frames.size() >= 2);
        assertFalse(AppConfig.frozen);
        waitFor("the probe reports it runs", sensor::isReady);

        AppConfig.toggleFreeze();
        waitFor("the probe stops streaming", () -> !standIn.running);
        assertTrue(AppConfig.frozen);
        waitFor("the probe reports it is frozen", () -> !sensor.isReady());

        int gain = AppConfig.getGain();
        AppConfig.setGain(gain + 2);
        waitFor("gain " + (gain + 2), () -> standIn.gainCode == gain + 2);

        int level = AppConfig.getLevel();
        AppConfig.zoomIn();
        waitFor("depth level " + (level + 1), () -> standIn.zoom == level + 1);
        assertEquals(level + 1, AppConfig.getLevel());

        // the Wi-Fi channel in use is the one the probe reports (not its serial's digits), and a new one reaches it
        waitFor("the probe's channel", () -> AppConfig.getWifiChannel() == standIn.level);
        AppConfig.setWifiChannel(11);
        waitFor("channel 11", () -> standIn.level == 11 && AppConfig.getWifiChannel() == 11);
    }
}
