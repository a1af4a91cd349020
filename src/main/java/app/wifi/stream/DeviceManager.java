package app.wifi.stream;

import java.util.Arrays;
import java.util.Map;

import app.dsc.Message2;

/**
 * The PW spectrum processor. It keeps the spectrum display: the last COLUMNS columns of BINS bins
 * each, oldest first, a column being the Doppler spectrum at one moment in FFT order (bin 0 is
 * zero velocity, bins 1 to 63 flow towards the probe, 64 to 127 flow away; the viewers turn each
 * half over to put the baseline in the middle). Each frame's PW data adds its columns at the right
 * and a copy of the whole display comes back for the frame to keep:
 * - processLine takes the IQ samples of the gate, one pair of signed bytes (I, Q) per pulse, and
 *   makes columnsPerLine columns from each line by FFT over the last BINS pulses, Hann windowed;
 * - convert takes spectrum rows the probe has made itself, ROW bins each with zero velocity at the
 *   middle, and makes one column of each row.
 * Magnitudes are shown on a log scale: full scale is gray 255, and each dB below it takes
 * grayPerDb gray levels off.
 */
public class DeviceManager {
    public static final int BINS = 128;
    public static final int COLUMNS = 500;
    public static final int ROW = 512;
    /** The magnitude of a full-scale tone (amplitude 127) through the Hann window, in dB. */
    public static final double FULL_SCALE_DB = 20 * Math.log10(127.0 * BINS / 2);

    private static DeviceManager instance;

    private final byte[] display = new byte[COLUMNS * BINS];
    /** The last BINS pulses, as I and Q, in a ring whose oldest pulse is at next. */
    private final double[] pulseI = new double[BINS];
    private final double[] pulseQ = new double[BINS];
    private int next;
    public int columnsPerLine = 8;
    public int grayPerDb = 4;
    /** The PW settings and gate depth the frames were taken with. */
    public Map<String, Object> params;
    public float depth;

    public static synchronized DeviceManager getInstance() {
        if (instance == null) {
            instance = new DeviceManager();
        }
        return instance;
    }

    /** Clears the display and the pulses. */
    public synchronized void reset() {
        Arrays.fill(display, (byte) 0);
        Arrays.fill(pulseI, 0);
        Arrays.fill(pulseQ, 0);
        next = 0;
    }

    public synchronized void configure(int columnsPerLine, int grayPerDb) {
        this.columnsPerLine = columnsPerLine;
        this.grayPerDb = grayPerDb;
    }

    public synchronized void setParams(Map<String, Object> params) {
        this.params = params;
    }

    public synchronized void setParams(Message2 header) {
        this.params = header == null ? null : header.data;
    }

    public synchronized void setDepth(float depth) {
        this.depth = depth;
    }

    /** The number of columns the display holds, which the viewers spread over their width. */
    public int getScaleFactor() {
        return COLUMNS;
    }

    /** Adds the columns of one line of gate IQ samples; returns the display. */
    public synchronized byte[] processLine(byte[] line) {
        int pulses = line.length / 2;
        int hop = Math.max(1, pulses / columnsPerLine);
        int made = 0;
        for (int p = 0; p < pulses; p++) {
            pulseI[next] = line[2 * p];
            pulseQ[next] = line[2 * p + 1];
            next = (next + 1) % BINS;
            if ((p + 1) % hop == 0 && made < columnsPerLine) {
                addColumn(spectrum());
                made++;
            }
        }
        return display.clone();
    }

    /** Adds one column per spectrum row the probe made; returns the display. */
    public synchronized byte[] convert(byte[] rows) {
        int count = rows.length / ROW;
        int width = ROW / BINS;
        for (int r = 0; r < count; r++) {
            byte[] column = new byte[BINS];
            for (int bin = 0; bin < BINS; bin++) {
                // The row bins around this bin's velocity; the strongest stands for them.
                int velocity = bin < BINS / 2 ? bin : bin - BINS;
                int first = ROW / 2 + velocity * width - width / 2;
                int strongest = 0;
                for (int k = 0; k < width; k++) {
                    strongest = Math.max(strongest, rows[r * ROW + Math.floorMod(first + k, ROW)] & 0xFF);
                }
                column[bin] = (byte) strongest;
            }
            addColumn(column);
        }
        return display.clone();
    }

    private void addColumn(byte[] column) {
        System.arraycopy(display, BINS, display, 0, display.length - BINS);
        System.arraycopy(column, 0, display, display.length - BINS, BINS);
    }

    /** The spectrum of the last BINS pulses, oldest first, in gray levels. */
    private byte[] spectrum() {
        double[] re = new double[BINS];
        double[] im = new double[BINS];
        for (int k = 0; k < BINS; k++) {
            double window = 0.5 - 0.5 * Math.cos(2 * Math.PI * k / BINS);
            re[k] = pulseI[(next + k) % BINS] * window;
            im[k] = pulseQ[(next + k) % BINS] * window;
        }
        fft(re, im);
        byte[] column = new byte[BINS];
        for (int bin = 0; bin < BINS; bin++) {
            double magnitude = Math.hypot(re[bin], im[bin]);
            double gray = magnitude == 0 ? 0 : 255 + grayPerDb * (20 * Math.log10(magnitude) - FULL_SCALE_DB);
            column[bin] = (byte) Math.max(0, Math.min(255, Math.round(gray)));
        }
        return column;
    }

    /** In-place radix-2 FFT, X[k] = sum of x[n] e^(-2 pi i k n / N); N a power of two. */
    static void fft(double[] re, double[] im) {
        int n = re.length;
        for (int i = 1, j = 0; i < n; i++) {
            int bit = n >> 1;
            for (; (j & bit) != 0; bit >>= 1) {
                j ^= bit;
            }
            j ^= bit;
            if (i < j) {
                double t = re[i]; re[i] = re[j]; re[j] = t;
                t = im[i]; im[i] = im[j]; im[j] = t;
            }
        }
        for (int len = 2; len <= n; len <<= 1) {
            double angle = -2 * Math.PI / len;
            for (int start = 0; start < n; start += len) {
                for (int k = 0; k < len / 2; k++) {
                    double wr = Math.cos(angle * k), wi = Math.sin(angle * k);
                    int a = start + k, b = a + len / 2;
                    double xr = re[b] * wr - im[b] * wi;
                    double xi = re[b] * wi + im[b] * wr;
                    re[b] = re[a] - xr;
                    im[b] = im[a] - xi;
                    re[a] += xr;
                    im[a] += xi;
                }
            }
        }
    }
}
