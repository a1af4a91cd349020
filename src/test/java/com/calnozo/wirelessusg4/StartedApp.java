package com.calnozo.wirelessusg4;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import app.wifi.stream.WifiSsidMonitor;
import standin.ProbeStandIn;
import standin.Waits;
import ultrasound.DeviceConnection;

/**
 * The app started as a phone starts it (MyApplication, then MainActivity) with no probe about, for
 * the screens its buttons open, or with a probe stand-in for the scanning screen's jobs.
 */
final class StartedApp {
    static ActivityController<MainActivity> start() throws InterruptedException {
        return launch(null);
    }

    /** The app started with the stand-in about, once it has found the probe and shows its name. */
    static ActivityController<MainActivity> start(ProbeStandIn probe) throws Exception {
        probe.start();
        ActivityController<MainActivity> app = launch(probe.id);
        MainActivityTest.waitFor("the probe's name", () -> app.get().titleText.getText().toString().equals(probe.id));
        return app;
    }

    /** The app started, once its Wi-Fi watch runs or, with this probe about, has found it. */
    private static ActivityController<MainActivity> launch(String probeId) throws InterruptedException {
        DeviceConnection.HOST = "127.0.0.1";
        // the app listens for the beacon on 52012; wait out a listener of an earlier test
        MainActivityTest.waitFor("port 52012 free", Waits::beaconPortFree);
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        // onCreate starts the Wi-Fi watch 50 ms later, on a thread of its own: once it runs, stop()
        // ends it; a watch that hears a probe ends itself about a second later, which a slow look
        // may miss, so the probe's name shown counts too
        MainActivityTest.waitFor("the Wi-Fi watch", () -> {
            WifiSsidMonitor monitor = WifiSsidMonitor.instance;
            WifiSsidMonitor.SsidPoller watch = monitor == null ? null : monitor.poller;
            return watch != null && watch.udpListener != null
                    || probeId != null && app.get().titleText.getText().toString().equals(probeId);
        });
        return app;
    }

    /**
     * The started app's screen once its freeze button has started the probe, which comes up
     * frozen, and frames have reached the screen.
     */
    static MainActivity live(ActivityController<MainActivity> app) throws Exception {
        MainActivity screen = app.get();
        screen.freezeIcon.performClick();
        MainActivityTest.waitFor("frames", () -> screen.playlistItems.size() >= 3);
        return screen;
    }

    /** The started app's screen live, then frozen again: the screen is idle and the probe stopped. */
    static MainActivity frozen(ActivityController<MainActivity> app, ProbeStandIn probe) throws Exception {
        MainActivity screen = live(app);
        screen.freezeIcon.performClick();
        MainActivityTest.waitFor("the frozen image", () -> !screen.busy && !probe.running);
        return screen;
    }

    /**
     * Ends the activity, and the Wi-Fi watch it started (with no probe found it never stops, and
     * it holds the beacon port), as the end of the process would.
     */
    static void stop(ActivityController<MainActivity> app) {
        app.pause().stop().destroy();
        WifiSsidMonitor.getInstance(null).setPolling(false);
        Waits.awaitBeaconPortFree();
    }
}
