package ultrasound;

/**
 * US-2T: the probe attached over USB, through the transmit controller of its wrapped probe.
 */
public class Us2tUnit extends DefaultModeProbe {
    public Us2tUnit(String contour) {
        super(contour);
        setPrefix("USC");
    }
}
