package ultrasound;

/**
 * A USB probe whose power amplifier is the primary one: ModeSwitchProbe selects channel 1 for it in
 * mode 0 (3 in mode 1) and marks its auto-mode frames with 5 instead of 3.
 */
public class PrimaryPaProbe extends DefaultModeProbe {
    public PrimaryPaProbe(String contour) {
        super(contour);
    }
}
