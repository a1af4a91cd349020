package app.probe;

/** A device's gain correction: the gain of a setting step at a depth step. */
public interface GainCurve {
    float gainAt(int step, int depth);
}
