// Replacement for com.mimero.vulkan.VKDSCJni, the native (JNI) Vulkan scan converter no registry
// serves: the same static calls, computed in Java. Each pixel is traced back along the echo lines:
// its angle about the arc centre gives the line, its distance from the line's near end gives the
// sample, and it takes the echo there (through the lookup table for B images). Pixels outside the
// scanned lines and samples stay 0.
package com.mimero.vulkan;

import java.util.Arrays;

public class VKDSCJni {

    /** Geometry of the B image (vulkanInitDSC): size, arc centre in pixels, sample step and
     * pixel size (one unit), signed radius of curvature, aperture in radians, lines, samples. */
    static int width, height, lines, samples;
    static double centerX, centerY, radialStep, pixelSize, curvature, aperture;
    /** Size and arc centre of the colour and power images (initDSCTableWithSteer). */
    static int steerWidth, steerHeight;
    static double steerCenterX, steerCenterY;
    /** Colour (Android ARGB) of each echo level. */
    static int[] lookup = new int[0];
    /** Fractional line and sample of each pixel of the B image, NaN outside the scan. */
    static double[] table = new double[0];

    public static void vulkanInitDSC(int tileSize, int w, int h, float radialStep, float pixelSize,
            float curvature, float aperture, int lines, int samples, float cx, float cy) {
        setGeometry(lines, samples, aperture, radialStep, curvature, pixelSize);
        width = w;
        height = h;
        centerX = cx;
        centerY = cy;
        table = new double[w * h * 2];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                double[] polar = toPolar(x, y, cx, cy, 0);
                table[(y * w + x) * 2] = polar[0];
                table[(y * w + x) * 2 + 1] = polar[1];
            }
        }
    }

    public static void updateDscParams(int[] lut, int length, int w, int h, int channels, int lines, int samples) {
        lookup = Arrays.copyOf(lut, length);
    }

    /** The colour and power images are w wide (widened for a steered box), turned about (cx, cy). */
    public static void initDSCTableWithSteer(float cx, float cy, float steerAbs, int w, int h, int lines,
            int samples, float aperture, double radialStep, double curvature, double pixelSize) {
        setGeometry(lines, samples, aperture, radialStep, curvature, pixelSize);
        steerWidth = w;
        steerHeight = h;
        steerCenterX = cx;
        steerCenterY = cy;
    }

    public static void init_VulkanDSCImage(int[] lut, int length, byte[] out, int w, int h, int channels,
            int lines, int samples) {
        lookup = Arrays.copyOf(lut, length);
        Arrays.fill(out, (byte) 0);
    }

    /**
     * Echoes are lines * samples bytes, line after line. Each pixel interpolates the four echoes
     * around its point. An int holds one pixel so that PixelUtils.intsToBytes gives its R, G, B
     * and A bytes in that order, as a Bitmap keeps them.
     */
    public static int[] vulkanDSCImage(byte[] echoes, int w, int h, int channels, int lines, int samples) {
        int[] image = new int[w * h];
        for (int i = 0; i < image.length && i * 2 < table.length; i++) {
            double line = table[i * 2], sample = table[i * 2 + 1];
            if (Double.isNaN(line)) {
                continue;
            }
            int l = Math.min((int) line, lines - 2), s = Math.min((int) sample, samples - 2);
            double fl = line - l, fs = sample - s;
            double level = (1 - fl) * ((1 - fs) * echo(echoes, l, s) + fs * echo(echoes, l, s + 1))
                    + fl * ((1 - fs) * echo(echoes, l + 1, s) + fs * echo(echoes, l + 1, s + 1));
            int color = lookup[(int) Math.round(level)];
            int a = color >>> 24, r = (color >> 16) & 0xff, g = (color >> 8) & 0xff, b = color & 0xff;
            image[i] = (g << 24) | (b << 16) | (a << 8) | r;
        }
        return image;
    }

    public static byte[] vulkanColorDSCImage(int xStart, int xEnd, int yStart, int yEnd, float steer, int lines,
            int samples, int nearSample, int farSample, int firstLine, int lastLine, int w, int h,
            byte[] raw, int rawLength, int size) {
        return regionImage(xStart, xEnd, yStart, yEnd, steer, nearSample, farSample, firstLine, lastLine, w, h,
                raw, rawLength, size);
    }

    public static byte[] vulkanPowerDSCImage(int xStart, int xEnd, int yStart, int yEnd, float steer, int lines,
            int samples, int nearSample, int farSample, int firstLine, int lastLine, int w, int h,
            byte[] raw, int rawLength, int size) {
        return regionImage(xStart, xEnd, yStart, yEnd, steer, nearSample, farSample, firstLine, lastLine, w, h,
                raw, rawLength, size);
    }

    /**
     * raw holds the box's lines firstLine..lastLine, each of the full sample count. Each pixel of
     * the rectangle gets a pair: the value of the nearest point of the box, steered by steer
     * degrees, and an alpha, 255 where that value is not 0.
     */
    static byte[] regionImage(int xStart, int xEnd, int yStart, int yEnd, float steer, int nearSample,
            int farSample, int firstLine, int lastLine, int w, int h, byte[] raw, int rawLength, int size) {
        byte[] pairs = new byte[size * 2];
        for (int y = Math.max(yStart, 0); y <= yEnd && y < h; y++) {
            for (int x = Math.max(xStart, 0); x <= xEnd && x < w; x++) {
                double[] polar = toPolar(x, y, steerCenterX, steerCenterY, steer * Math.PI / 180.0);
                long l = Math.round(polar[0]), s = Math.round(polar[1]);
                if (l < firstLine || l > lastLine || s < nearSample || s > farSample) {
                    continue;
                }
                long index = (l - firstLine) * samples + s;
                if (index < rawLength) {
                    pairs[(y * w + x) * 2] = raw[(int) index];
                    pairs[(y * w + x) * 2 + 1] = raw[(int) index] != 0 ? (byte) 255 : 0;
                }
            }
        }
        return pairs;
    }

    static void setGeometry(int lineCount, int sampleCount, double apertureAngle, double step, double radius,
            double size) {
        lines = lineCount;
        samples = sampleCount;
        aperture = apertureAngle;
        radialStep = step;
        curvature = radius;
        pixelSize = size;
    }

    static double echo(byte[] echoes, int line, int sample) {
        int index = line * samples + sample;
        return index < echoes.length ? echoes[index] & 0xff : 0;
    }

    /**
     * Line and sample of pixel (x, y), NaN outside the scan (each line and sample reaching half a
     * step either side). The lines fan out from an arc of the
     * curvature's radius about (cx, cy), evenly over the aperture, and each is turned by steer
     * radians about its near end. A concave arc (negative radius) is mirrored, its depth growing
     * towards the centre.
     */
    static double[] toPolar(double x, double y, double cx, double cy, double steer) {
        double sign = curvature < 0 ? -1 : 1;
        double dx = x - cx, dy = (y - cy) * sign;
        double arc = Math.abs(curvature) / pixelSize;
        double distance = Math.hypot(dx, dy);
        double angle = Math.atan2(dx, dy) + steer - Math.asin(arc * Math.sin(steer) / distance);
        double along = (dx - arc * Math.sin(angle)) * Math.sin(angle - steer)
                + (dy - arc * Math.cos(angle)) * Math.cos(angle - steer);
        double line = angle * (lines - 1) / aperture + (lines - 1) / 2.0;
        double sample = sign * along * pixelSize / radialStep;
        if (!(line >= -0.5 && line <= lines - 0.5 && sample >= -0.5 && sample <= samples - 0.5)) {
            return new double[]{Double.NaN, Double.NaN};
        }
        return new double[]{Math.min(Math.max(line, 0), lines - 1), Math.min(Math.max(sample, 0), samples - 1)};
    }
}
