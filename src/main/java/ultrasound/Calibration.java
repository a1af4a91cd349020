package ultrasound;

/**
 * How raw probe values map onto display units: value * factor + offset, within low..high. getInstance() is the identity; the other members derive new calibrations from it.
 */
public class Calibration {

    public static Calibration instance = new Calibration(1.0, 0.0, -Double.MAX_VALUE, Double.MAX_VALUE, 0);

    public final double factor;
    public final double offset;
    public final double low;
    public final double high;
    /** Order of the high-pass filter, for createFilter. */
    public final int order;

    public Calibration(double factor, double offset, double low, double high, int order) {
        this.factor = factor;
        this.offset = offset;
        this.low = low;
        this.high = high;
        this.order = order;
    }

    public static Calibration getInstance() {
        return instance;
    }

    /**
     * Element pitch of a linear array, e.g. 1.0 for the SL-3.
     */
    public Calibration convert(float pitch) {
        return new Calibration(factor * pitch, offset, low, high, order);
    }

    public Calibration scale(float s) {
        return new Calibration(factor * s, offset * s, low, high, order);
    }

    /**
     * A sector probe's angle over the 60 degrees of the reference, e.g. 78/60 = 1.3.
     */
    public Calibration forFactor(float f) {
        return new Calibration(f, offset, low, high, order);
    }

    public Calibration forRange(double offset, double factor, double low, double high) {
        return new Calibration(factor, offset, low, high, order);
    }

    public Calibration createFilter(int order) {
        return new Calibration(factor, offset, low, high, order);
    }
}
