package com.calnozo.wirelessusg4;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.calnozo.wirelessusg4.view.BaseImageView2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import standin.ProbeStandIn;
import ultrasound.DeviceConnection;

/**
 * Starts the app as README's "Starting the app" says, doing the host's part: the probe stand-in on
 * this machine, then MyApplication and MainActivity under Robolectric; the freeze button lets the
 * probe's frames come; prints what the screen shows and saves it to target/screen.png. Not a test:
 * the normal test run leaves it out (pom.xml), -Dtest=AppStart runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new IllegalStateException("no " + what + " within 30 s");
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void start() throws Exception {
        DeviceConnection.HOST = "127.0.0.1";
        ProbeStandIn standIn = new ProbeStandIn("SL-3 0001");
        standIn.start();
        try {
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity activity = controller.get();
            waitFor("probe", () -> activity.titleText.getText().toString().equals(standIn.id));
            activity.freezeIcon.performClick();
            waitFor("frames", () -> activity.playlistItems.size() >= 10);

            System.out.println("probe:  " + activity.titleText.getText());
            System.out.println("mode:   " + AppConfig.getImagingMode() + " (" + BaseImageView2.getCurrent().getClass().getSimpleName() + ")");
            System.out.println("gain:   " + activity.gainLabel.getText());
            System.out.println("depth:  " + activity.depthLabel.getText() + " mm");
            System.out.println("frames: " + activity.playlistItems.size() + " shown");

            View screen = activity.getWindow().getDecorView();
            Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(picture));
            File file = new File("target/screen.png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screen: " + file.getAbsolutePath());
            controller.pause().stop().destroy();
        } finally {
            standIn.stop();
        }
    }
}
