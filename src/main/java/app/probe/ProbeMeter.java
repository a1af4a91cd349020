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
}
