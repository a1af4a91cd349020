package ultrasound;

/**
 * US-1C: the probe attached over USB, through the transmit controller of its wrapped probe.
 */
public class Us1cUnit extends DefaultModeProbe {
    public Us1cUnit(String contour) {
        super(contour);
        setPrefix("USC");
    }
}
