package ultrasound;

/**
 * UL-3C: the probe attached over USB, through the transmit controller of its wrapped probe.
 */
public class Ul3cUnit extends DefaultModeProbe {
    public Ul3cUnit(String contour) {
        super(contour);
        setPrefix("ULC");
    }
}
