package ultrasound;

/**
 * UL-1H: the probe attached over USB, through the transmit controller of its wrapped probe.
 */
public class Ul1hUnit extends DefaultModeProbe {
    public Ul1hUnit(String contour) {
        super(contour);
        setPrefix("ULC");
    }
}
