package ultrasound;

/**
 * US-1H: the probe attached over USB, through the transmit controller of its wrapped probe.
 */
public class Us1hUnit extends DefaultModeProbe {
    public Us1hUnit(String contour) {
        super(contour);
        setPrefix("USC");
    }
}
