package app.wifi.stream;

import android.graphics.Bitmap;

/**
 * Turns the PW spectrum display of DeviceManager into a picture: one pixel column per spectrum
 * column, time to the right, BINS rows with flow towards the probe above the baseline.
 */
public class BitmapDecoder {
    /**
     * baseline counts quarters of the height from the top (2 puts zero velocity in the middle);
     * velocities past either end wrap round to the other side. Gray levels become gray pixels.
     */
    public static Bitmap decode(byte[] display, int baseline) {
        int bins = DeviceManager.BINS;
        int columns = display.length / bins;
        int[] pixels = new int[columns * bins];
        for (int row = 0; row < bins; row++) {
            // Row 32 * baseline - 1 shows zero velocity, each row above it one bin more.
            int bin = (32 * baseline - 1 - row) & (bins - 1);
            for (int x = 0; x < columns; x++) {
                int gray = display[x * bins + bin] & 0xFF;
                pixels[row * columns + x] = 0xFF000000 | gray << 16 | gray << 8 | gray;
            }
        }
        return Bitmap.createBitmap(pixels, columns, bins, Bitmap.Config.ARGB_8888);
    }
}
