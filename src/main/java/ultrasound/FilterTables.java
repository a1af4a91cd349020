/*
 * Precomputes 7x7 rotated Gaussian kernels as integers in one flat table, 256 kernels for each of
 * three modes, with one rounded normalising factor per kernel. buildTables runs initMode before it
 * builds each mode's 16 x 16 kernels, because initMode fills the shared xs, ys, angles, gain and
 * scale fields that buildKernel reads. getInstance does this once for the shared instance.
 */
package ultrasound;

public class FilterTables {
    public static final int MODE_0 = 0;
    public static final int MODE_1 = 1;
    public static final int MODE_2 = 2;
    public static FilterTables instance = null;
    public final int count = 7;
    public int gain;
    public int[] indexTable;
    public double[] angles = new double[16];
    public final int cols = 16;
    public final int rows = 16;
    public int scale;
    public int[] table;
    public double[] xs = new double[16];
    public double[] ys = new double[16];

    /**
     * Both the method and the inner block lock the class, so concurrent first calls build the
     * tables only once.
     */
    public static synchronized FilterTables getInstance() {
        FilterTables filterTables;
        synchronized (FilterTables.class) {
            if (instance == null) {
                FilterTables created = new FilterTables();
                instance = created;
                created.buildTables();
            }
            filterTables = instance;
        }
        return filterTables;
    }

    public FilterTables() {
    }

    public final void buildTables() {
        // 37632 = 3 modes x 256 kernels x 49 taps, and 768 = 3 x 256 factors; the null check makes
        // repeat calls do nothing.
        if (this.table == null) {
            this.table = new int[37632];
            this.indexTable = new int[768];
            initMode(0);
            for (int row = 0; row < this.rows; row++) {
                for (int col = 0; col < this.cols; col++) {
                    buildKernel(row, col, 0);
                }
            }
            initMode(1);
            for (int row = 0; row < this.rows; row++) {
                for (int col = 0; col < this.cols; col++) {
                    buildKernel(row, col, 1);
                }
            }
            initMode(2);
            for (int row = 0; row < this.rows; row++) {
                for (int col = 0; col < this.cols; col++) {
                    buildKernel(row, col, 2);
                }
            }
        }
    }

    public int getFilterSize() {
        return this.count;
    }

    /**
     * Kernel k starts at k*49, so with row and col in 0..15 this reads only the mode 0 set; each
     * call returns a fresh copy.
     */
    public int[] getTable(int row, int col) {
        int[] kernel = new int[(this.count * this.count)];
        System.arraycopy(this.table, ((row * this.rows) + col) * this.count * this.count, kernel, 0, this.count * this.count);
        return kernel;
    }

    public int[] getIndexTable() {
        return this.indexTable;
    }

    /**
     * Maps an even grid from low to high through a logistic curve around center, then stretches
     * the result so its ends are exactly low and high; size must be at least 2. With the settings
     * initMode uses (16 values, 0..1, center 1, slope 0.5), grid value 0.5 becomes 1/(e+1)=0.269
     * and the ends become 0.119 and 0.5. The stretch then gives (0.269-0.119)/0.381=0.39.
     */
    public final void fillSigmoid(double[] values, int size, double low, double high, double center, double slope) {
        double range = high - low;
        double step = range / ((double) (size - 1));
        values[0] = low;
        values[size - 1] = high;
        for (int i = 1; i < size - 1; i++) {
            values[i] = ((double) i) * step + low;
        }
        for (int i = 0; i < size; i++) {
            values[i] = (range / (Math.exp(-slope * 4.0d * (values[i] - center)) + 1.0d)) + low;
        }
        if (size > 0) {
            double first = values[0];
            double last = values[size - 1];
            for (int i = 0; i < size; i++) {
                values[i] = (((values[i] - first) * range) / (last - first)) + low;
            }
        }
    }

    // fills one rotated Gaussian kernel and its normalisation factor
    public final void buildKernel(int row, int col, int mode) {
        // Modes 1 and 2 start at kernels 256 and 512; any other mode writes into the mode 0 block.
        int index = (row * this.rows) + col;
        if (mode == 1) {
            index += 256;
        } else if (mode == 2) {
            index += 512;
        }
        int offset = index * getFilterSize() * getFilterSize();
        // Both widths depend only on row, and col only picks the angle. Row 0, where xs and ys
        // both equal the mode's base, is therefore round, and later rows grow longer and thinner.
        double xSquared = (this.xs[row] * this.xs[row]) / 1.0d;
        double ySquared = (this.ys[row] * this.ys[row]) / 1.0d;
        double scaledAngle = this.angles[col] * -Math.PI;
        double theta = scaledAngle / 180.0d;
        double[] kernel = new double[(this.count * this.count)];
        int position = 0;
        for (int i = 0; i < this.count; i++) {
            for (int j = 0; j < this.count; j++) {
                int dx = i - 3;
                int dy = j - 3;
                double rotatedX = (Math.cos(theta) * ((double) dx)) + (Math.sin(theta) * ((double) dy));
                double rotatedY = (-Math.sin(theta) * ((double) dx)) + (Math.cos(theta) * ((double) dy));
                kernel[position] = Math.exp((((rotatedX * rotatedX) / xSquared) + ((rotatedY * rotatedY) / ySquared)) * -Math.PI);
                position++;
            }
        }
        // Every value is at most exp(0)=1, which the centre tap (3,3) reaches, so max is 1; after
        // gain 127 the centre stores 127.
        double min = kernel[0];
        double max = min;
        int length = kernel.length;
        for (int i = 1; i < length; i++) {
            double value = kernel[i];
            if (value < min) {
                min = value;
            } else if (value > max) {
                max = value;
            }
        }
        if (min < 0.0d) {
            double negated = -min;
            if (negated > max) {
                max = negated;
            }
        }
        for (int i = 0; i < length; i++) {
            kernel[i] = kernel[i] / max;
        }
        for (int i = 0; i < length; i++) {
            kernel[i] = kernel[i] * ((double) this.gain);
        }
        int target = offset;
        for (int i = 0; i < length; i++) {
            // The cast truncates, so taps below 1/127 of the peak are stored as 0, while the sum
            // below still counts them.
            this.table[target] = (int) kernel[i];
            target++;
        }
        double sum = 0.0d;
        for (int i = 0; i < length; i++) {
            sum += kernel[i];
        }
        // For example, a sum of 1000 gives (int)(4194304/1000+0.5)=4194.
        this.indexTable[index] = (int) (((double) this.scale) / sum + 0.5d);
    }

    public final void initMode(int mode) {
        fillSigmoid(this.xs, this.rows, 0.0d, 1.0d, 1.0d, 0.5d);
        fillSigmoid(this.ys, this.cols, 0.0d, 1.0d, 1.0d, 0.5d);
        double base = 5.0d;
        if (mode == 1) {
            base = 4.0d;
        } else if (mode == 2) {
            base = 3.0d;
        }
        for (int i = 0; i < this.rows; i++) {
            // xs spans base..3*base and ys falls from base to 1; for mode 0 (base 5) that is 5..15
            // and 5..1.
            this.xs[i] = (this.xs[i] * ((3.0d * base) - base)) + base;
            this.ys[i] = base - (this.ys[i] * (base - 1.0d));
        }
        for (int i = 0; i < this.cols; i++) {
            this.angles[i] = ((double) i) * 11.25d;
        }
        this.gain = 127;
        this.scale = 4194304;
    }
}
