package ultrasound;

/**
 * US-3C: the probe attached over USB, through the transmit controller of its wrapped probe.
 */
public class Us3cUnit extends DefaultModeProbe {
    public Us3cUnit(String contour) {
        super(contour);
        setPrefix("USC");
    }
}
