package app.probe;

/**
 * A pipeline's compound factory: it holds the filters per mode like an Aggregator, and hands out a
 * compounder of the mode's filter each time the mode changes.
 */
public class ProbeMeter extends Aggregator {
    public Compounder create(String mode) {
        Aggregator compounder = new Aggregator();
        compounder.setDefault(filterFor(mode));
        return compounder;
    }

    /** Makes the default filter from the preset's geometry. */
    public void configure(int lines, int samples, float radius, float angle, float rate, float[] gains, float sos) {
        setDefault(new MultiChannelFilter(lines, samples, radius, angle, rate, gains, sos));
    }

    /** Makes the filter of one mode from its geometry. */
    public void configureMode(String mode, int lines, int samples, float radius, float angle, float rate, float[] gains,
                              float sos) {
        put(new MultiChannelFilter(lines, samples, radius, angle, rate, gains, sos), mode);
    }
}
