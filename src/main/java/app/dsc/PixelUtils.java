/*
 * Byte-level pixel helpers for Android bitmaps: copying between Bitmap and byte arrays, packing
 * values into 4-byte pixels, writing clamped signed intensities, and smoothing a map of angle
 * codes. The cosine and sine tables are shared static state, built on first use through
 * initTables.
 */
package app.dsc;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

public class PixelUtils {

    /**
     * Entry i holds the cosine or sine of i × 0.024543693 radians. Since 256 such steps add up to
     * about 6.2832, the table spans one full turn.
     */
    public static float[] cosTable = new float[256];
    public static float[] sinTable = new float[256];
    public static boolean tablesReady = false;

    public static byte[] bitmapToBytes(Bitmap bitmap){
        if(bitmap == null){
            return null;
        }
        ByteBuffer byteBuffer = ByteBuffer.allocate(bitmap.getByteCount());
        bitmap.copyPixelsToBuffer(byteBuffer);
        return byteBuffer.array();
    }

    /**
     * Each pair of input bytes becomes one 4-byte pixel: the first fills bytes 1 to 3 and the
     * second goes to byte 0. For example, input {10, 255} gives {255, 10, 10, 10}.
     */
    public static byte[] expandToArgb(byte[] pixels) {
        byte[] argb = new byte[pixels.length * 2];
        for (int i = 0; i < argb.length; i += 4) {
            byte val = pixels[i / 2];
            argb[i + 1] = val;
            argb[i + 2] = val;
            argb[i + 3] = val;
            argb[i] = pixels[(i / 2)+1];
        }
        return argb;
    }
    public static Bitmap bytesToBitmap(byte[] data, int width, int height) {
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        ByteBuffer buf = ByteBuffer.wrap(data);
        bmp.copyPixelsFromBuffer(buf);
        return bmp;
    }

    public static void drawPixels(byte[] out, byte[] intensities, byte[] alphas, int width, int startX, int stopX, int startY, int stopY) {
        for(int x = startX; x < stopX; x++){
            for(int y = startY; y < stopY; y++){
                int index = x + y * width;

                if(index < 0){
                    return;
                }

                // Halving the signed byte gives -64..63, and the clamp holds the result within
                // ±63. Intensity 100 writes 50 to bytes 0..2 and the alpha to byte 3; -128 writes
                // -63; -1, 0 and 1 leave out untouched. A negative index ends the whole call.
                byte value = (byte) (intensities[index] / 2);
                byte alpha = alphas[index];
                int arrayPos = index * 4;

                if(value >= 1){
                    if(value > 63){
                        value = 63;
                    }

                    out[arrayPos] = value;
                    out[arrayPos + 1] = value;
                    out[arrayPos + 2] = value;
                    out[arrayPos + 3] = alpha;
                }else if(value <= -1){
                    if(value < -63){
                        value = -63;
                    }
                    out[arrayPos] = value;
                    out[arrayPos + 1] = value;
                    out[arrayPos + 2] = value;
                    out[arrayPos + 3] = alpha;
                }
            }
        }
    }

    public static void initTables() {
        if (!tablesReady) {
            tablesReady = true;
            for (int i = 0; i < 256; i++) {
                cosTable[i] = (float) Math.cos(0.024543693F * i);
                sinTable[i] = (float) Math.sin(0.024543693F * i);
            }
        }
    }

    /**
     * The low byte goes first, then the top three bytes from high to low, so 0x11223344 becomes
     * {0x44, 0x11, 0x22, 0x33}.
     */
    public static byte[] intsToBytes(int[] input) {
        byte[] output = new byte[input.length * 4];
        for (int i = 0; i < input.length; i++) {
            int pos = i * 4;
            output[pos + 1] = (byte) (input[i] >> 24);
            output[pos + 2] = (byte) (input[i] >> 16);
            output[pos + 3] = (byte) (input[i] >> 8);
            output[pos] = (byte) input[i];
        }
        return output;
    }

    public static byte[] smoothOrientation(byte[] matrix, int width, int rowCount, int cycles,
                                           int startX, int endX, int startY, int endY, int kernelSize) {
        if (!tablesReady) {
            initTables();
        }
        byte[] out = new byte[matrix.length];
        System.arraycopy(matrix, 0, out, 0, matrix.length);
        // Each cycle reads a snapshot of the previous result, so pixels changed in this cycle do
        // not affect their neighbours until the next cycle. Pixels that are zero in the input are
        // skipped and stay zero.
        for (int z = 0; z < cycles; z++) {
            byte[] src = out.clone();
            for (int y = startY; y < endY; y++) {
                for (int x = startX; x < endX; x++) {
                    int idx = x + y * width;
                    if (matrix[idx] == 0) {
                        continue;
                    }
                    float sumCos = 0;
                    float sumSin = 0;
                    for (int ky = y - kernelSize; ky <= y + kernelSize; ky++) {
                        for (int kx = x - kernelSize; kx <= x + kernelSize; kx++) {
                            // Neighbour indices are not clamped: kx off the row reads the adjacent
                            // row, and ky off the grid leaves the array. The box therefore needs
                            // kernelSize pixels of margin on every side.
                            int k = kx + width * ky;
                            int value = src[k];
                            // bytes are signed; map back to 0..255 for the table lookup
                            if (value < 0) {
                                value += 256;
                            }
                            sumCos += cosTable[value];
                            sumSin += sinTable[value];
                        }
                    }
                    // Averaging unit vectors keeps the wrap-around correct. For code 200, atan2
                    // returns -56 steps; adding π gives 72 steps, and rounding then subtracting
                    // 128 gives -56, which is stored as the byte for 200. Code 10 returns 10 the
                    // same way.
                    double angle = (float) Math.atan2(sumSin, sumCos) + Math.PI;
                    int restricted = (int) (angle / 0.024543693F + 0.5) - 128;
                    if (restricted > 127) {
                        restricted -= 256;
                    }
                    if (restricted < -128) {
                        restricted += 256;
                    }
                    out[idx] = (byte) restricted;
                }
            }
        }
        return out;
    }
}
