package ultrasound;

/**
 * UL-1C: the probe attached over USB, through the transmit controller of its wrapped probe.
 */
public class Ul1cUnit extends DefaultModeProbe {
    public Ul1cUnit(String contour) {
        super(contour);
        setPrefix("ULC");
    }
}
