package com.calnozo.wirelessusg4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import app.dsc.Message2;
import standin.ProbeStandIn;
import standin.Waits;
import ultrasound.BaseTask;
import ultrasound.DeviceConnection;
import ultrasound.DeviceHub;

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

    ProbeStandIn standIn;
    DeviceHub hub;
    Recorder recorder = new Recorder();

    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    @Before
    public void setUp() throws Exception {
        DeviceConnection.HOST = "127.0.0.1";
        // The hub listens for the beacon on 52012; wait out another listener still holding it.
        waitFor("port 52012 free", () -> {
            try (DatagramSocket socket = new DatagramSocket(52012)) {
                return true;
            } catch (SocketException e) {
                return false;
            }
        });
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
    public void tearDown() {
        if (hub != null) {
            hub.shutdown();
            hub.release();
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
}
