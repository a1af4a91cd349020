package ultrasound;

/**
 * US-1E: the probe attached over USB, through the transmit controller of its wrapped probe.
 */
public class Us1eUnit extends DefaultModeProbe {
    public Us1eUnit(String contour) {
        super(contour);
        setPrefix("USC");
    }
}
