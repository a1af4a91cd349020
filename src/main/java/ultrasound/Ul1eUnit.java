package ultrasound;

/**
 * UL-1E: the probe attached over USB, through the transmit controller of its wrapped probe.
 */
public class Ul1eUnit extends DefaultModeProbe {
    public Ul1eUnit(String contour) {
        super(contour);
        setPrefix("ULC");
    }
}
