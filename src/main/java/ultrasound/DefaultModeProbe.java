package ultrasound;

/**
 * A probe attached over USB with a single configuration, built from the same name and wrapped.
 * ModeSwitchProbe puts its scan state back to mode 0 on every start.
 */
public class DefaultModeProbe extends WrappedProbe {
    public DefaultModeProbe(String contour) {
        super(contour);
        inner = new ProbeBase(contour);
        // The family's frame, as TransmitController reads it: 128 blocks of 512 samples.
        inner.scanParams.samples = 128;
        inner.scanParams.lines = 512;
    }
}
