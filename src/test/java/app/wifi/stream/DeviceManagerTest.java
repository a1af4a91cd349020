package app.wifi.stream;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import signal.ArrayRotator;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DeviceManagerTest {
    static final int LAST = DeviceManager.COLUMNS - 1;

    /** 128 pulses of gate IQ samples turning by bin / 128 of a turn per pulse (negative: away). */
    static byte[] tone(int bin) {
        byte[] line = new byte[256];
        for (int p = 0; p < 128; p++) {
            double phase = 2 * Math.PI * bin * p / 128;
            line[2 * p] = (byte) Math.round(100 * Math.cos(phase));
            line[2 * p + 1] = (byte) Math.round(100 * Math.sin(phase));
        }
        return line;
    }

    static int brightestRow(Bitmap picture, int x) {
        int best = 0;
        for (int row = 1; row < picture.getHeight(); row++) {
            if ((picture.getPixel(x, row) & 0xFF) > (picture.getPixel(x, best) & 0xFF)) best = row;
        }
        return best;
    }

    @Test
    public void dopplerToneShowsAtItsVelocityOnItsSideOfTheBaseline() {
        DeviceManager manager = DeviceManager.getInstance();
        manager.reset();
        byte[] towards = manager.processLine(tone(10));
        // Zero velocity sits at row 63 with the baseline in the middle: flow towards the probe 10
        // bins above it, flow away 10 bins below.
        assertEquals(53, brightestRow(BitmapDecoder.decode(towards, 2), LAST));
        manager.reset();
        assertEquals(73, brightestRow(BitmapDecoder.decode(manager.processLine(tone(-10)), 2), LAST));

        // The baseline a quarter higher moves zero velocity to row 31, in the picture and in the
        // spectrum the measuring tools trace (each half turned over, then rotated).
        assertEquals(21, brightestRow(BitmapDecoder.decode(towards, 1), LAST));
        int[] column = new int[128];
        for (int k = 0; k < 128; k++) {
            column[k] = towards[LAST * 128 + (k < 64 ? 63 - k : 191 - k)] & 0xFF;
        }
        int[] shifted = ArrayRotator.shift(column, 128, 1);
        int best = 0;
        for (int k = 1; k < 128; k++) {
            if (shifted[k] > shifted[best]) best = k;
        }
        assertEquals(21, best);
    }

    @Test
    public void probeSpectrumRowsBecomeColumnsAtTheirVelocity() {
        DeviceManager manager = DeviceManager.getInstance();
        manager.reset();
        // A row of 512 bins with zero velocity at bin 256, peaking 40 bins (10 display bins) above.
        byte[] row = new byte[512];
        for (int bin = 0; bin < 512; bin++) {
            row[bin] = (byte) (Math.abs(bin - 296) < 2 ? 200 : 4);
        }
        assertEquals(53, brightestRow(BitmapDecoder.decode(manager.convert(row), 2), LAST));
    }
}
