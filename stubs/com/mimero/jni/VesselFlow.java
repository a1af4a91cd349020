// Replacement for the native library com.mimero.jni.VesselFlow (native code no registry serves),
// written from its callers (PwDscorViewer, MainActivity's spectrum tools): GenCurve traces the
// envelope of a PW spectrum display, findPeak and findSD pick the systolic peaks and the
// end-diastolic point of that trace, and setROI finds the vessel around the PW gate in a box of
// B-mode pixels: the centres of its two ends and its direction.
package com.mimero.jni;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class VesselFlow {
    public static final int ROWS = 128;
    /** A column whose brightest row stands less than this above its median holds no flow. */
    public static final int MIN_CONTRAST = 24;
    /** Fewer lumen pixels than this are no vessel. */
    public static final int MIN_PIXELS = 12;

    private static int[] curve;
    private static int baseline;
    /** setROI's lumen mask, kept until dealloc. */
    private static boolean[] lumen;
    private static int startX, startY, endX, endY;
    private static double angle;

    /**
     * The envelope of the spectrum: data holds n / 128 columns of 128 rows (display order, gray
     * levels 0..255, zero velocity just above row baseline). For each column, the row farthest
     * from the baseline whose level is at least halfway from the column's median to its brightest,
     * on the side of the baseline with more such signal; the baseline row where there is no flow.
     * The trace is smoothed with a median of three. Null when there is no whole column.
     */
    public static synchronized int[] GenCurve(int[] data, int n, int baseline) {
        VesselFlow.baseline = baseline;
        int columns = n / ROWS;
        if (columns == 0) {
            curve = null;
            return null;
        }
        int[] trace = new int[columns];
        int[] column = new int[ROWS];
        for (int c = 0; c < columns; c++) {
            for (int r = 0; r < ROWS; r++) {
                column[r] = data[c * ROWS + r] & 0xFF;
            }
            int[] sorted = column.clone();
            Arrays.sort(sorted);
            int median = sorted[ROWS / 2];
            int brightest = sorted[ROWS - 1];
            trace[c] = baseline;
            if (brightest - median < MIN_CONTRAST) {
                continue;
            }
            int level = median + (brightest - median) / 2;
            int above = 0, below = 0;
            for (int r = 0; r < ROWS; r++) {
                if (column[r] >= level) {
                    if (r < baseline) above += column[r] - level + 1;
                    else below += column[r] - level + 1;
                }
            }
            if (above >= below) {
                for (int r = 0; r < baseline; r++) {
                    if (column[r] >= level) { trace[c] = r; break; }
                }
            } else {
                for (int r = ROWS - 1; r >= baseline; r--) {
                    if (column[r] >= level) { trace[c] = r; break; }
                }
            }
        }
        curve = new int[columns];
        for (int c = 0; c < columns; c++) {
            int a = trace[Math.max(0, c - 1)], b = trace[c], d = trace[Math.min(columns - 1, c + 1)];
            curve[c] = Math.max(Math.min(a, b), Math.min(Math.max(a, b), d));
        }
        return curve.clone();
    }

    /**
     * The last whole cycle of the last curve: {systolic peak, end-diastolic point (the last of the
     * slowest points before the next peak), next systolic peak}, as curve indices; null with fewer
     * than two peaks. A peak is the fastest point of each
     * stretch where the speed is at least three quarters of the fastest.
     */
    public static synchronized int[] findPeak() {
        List<Integer> peaks = peaks();
        if (peaks.size() < 2) {
            return null;
        }
        int first = peaks.get(peaks.size() - 2);
        int second = peaks.get(peaks.size() - 1);
        int slowest = first;
        for (int i = first; i <= second; i++) {
            if (speed(i) <= speed(slowest)) slowest = i;
        }
        return new int[]{first, slowest, second};
    }

    /** {systolic, end-diastolic} indices of the last whole cycle; null without one. */
    public static synchronized int[] findSD() {
        int[] cycle = findPeak();
        return cycle == null ? null : new int[]{cycle[0], cycle[1]};
    }

    private static int speed(int i) {
        return Math.abs(baseline - curve[i]);
    }

    private static List<Integer> peaks() {
        List<Integer> peaks = new ArrayList<>();
        if (curve == null) {
            return peaks;
        }
        int fastest = 0;
        for (int i = 0; i < curve.length; i++) {
            fastest = Math.max(fastest, speed(i));
        }
        if (fastest == 0) {
            return peaks;
        }
        int peak = -1;
        for (int i = 0; i < curve.length; i++) {
            if (speed(i) * 4 >= fastest * 3) {
                if (peak < 0 || speed(i) > speed(peak)) peak = i;
            } else if (peak >= 0) {
                peaks.add(peak);
                peak = -1;
            }
        }
        if (peak >= 0) {
            peaks.add(peak);
        }
        return peaks;
    }

    /**
     * Finds the vessel in a box of gray pixels (width by height, row by row) as the dark lumen
     * joined to the seed: pixels at most halfway between the box's darkest and its mean. Its long
     * axis gives the direction, and the lumen at either end of that axis the two end centres.
     * False when the seed is outside the box or not dark, or the lumen is too small.
     */
    public static synchronized boolean setROI(byte[] pixels, int width, int height, int seedX, int seedY) {
        int n = width * height;
        if (seedX < 0 || seedX >= width || seedY < 0 || seedY >= height) {
            return false;
        }
        long sum = 0;
        int darkest = 255;
        for (int i = 0; i < n; i++) {
            int v = pixels[i] & 0xFF;
            sum += v;
            darkest = Math.min(darkest, v);
        }
        int level = (int) ((darkest + sum / n) / 2);
        int seed = seedY * width + seedX;
        if ((pixels[seed] & 0xFF) > level) {
            return false;
        }
        lumen = new boolean[n];
        int[] stack = new int[n];
        int top = 0, count = 0;
        double sx = 0, sy = 0, sxx = 0, syy = 0, sxy = 0;
        lumen[seed] = true;
        stack[top++] = seed;
        while (top > 0) {
            int p = stack[--top];
            int x = p % width, y = p / width;
            count++;
            sx += x; sy += y; sxx += x * x; syy += y * y; sxy += x * y;
            int[] neighbours = {x > 0 ? p - 1 : -1, x < width - 1 ? p + 1 : -1, y > 0 ? p - width : -1, y < height - 1 ? p + width : -1};
            for (int q : neighbours) {
                if (q >= 0 && !lumen[q] && (pixels[q] & 0xFF) <= level) {
                    lumen[q] = true;
                    stack[top++] = q;
                }
            }
        }
        if (count < MIN_PIXELS) {
            return false;
        }
        double cx = sx / count, cy = sy / count;
        double mxx = sxx / count - cx * cx, myy = syy / count - cy * cy, mxy = sxy / count - cx * cy;
        angle = 0.5 * Math.atan2(2 * mxy, mxx - myy);
        double dx = Math.cos(angle), dy = Math.sin(angle);
        double low = 0, high = 0;
        for (int p = 0; p < n; p++) {
            if (lumen[p]) {
                double t = (p % width - cx) * dx + (p / width - cy) * dy;
                low = Math.min(low, t);
                high = Math.max(high, t);
            }
        }
        // Each end's centre is the mean of the lumen pixels in the tenth of its length at that end.
        double slab = (high - low) / 10;
        double[] ends = new double[6];
        for (int p = 0; p < n; p++) {
            if (lumen[p]) {
                double t = (p % width - cx) * dx + (p / width - cy) * dy;
                int end = t <= low + slab ? 0 : t >= high - slab ? 3 : -1;
                if (end >= 0) {
                    ends[end] += p % width;
                    ends[end + 1] += p / width;
                    ends[end + 2]++;
                }
            }
        }
        startX = (int) Math.round(ends[0] / ends[2]);
        startY = (int) Math.round(ends[1] / ends[2]);
        endX = (int) Math.round(ends[3] / ends[5]);
        endY = (int) Math.round(ends[4] / ends[5]);
        return true;
    }

    /** Frees setROI's lumen mask; the vessel it found stays readable. */
    public static synchronized void dealloc() {
        lumen = null;
    }

    /** The vessel's direction, in radians from the x axis (y pointing down), -pi/2 to pi/2. */
    public static synchronized double getAngle() {
        return angle;
    }

    public static synchronized int getStartCenterX() {
        return startX;
    }

    public static synchronized int getStartCenterY() {
        return startY;
    }

    public static synchronized int getEndCenterX() {
        return endX;
    }

    public static synchronized int getEndCenterY() {
        return endY;
    }
}
