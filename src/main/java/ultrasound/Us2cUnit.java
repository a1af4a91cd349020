package ultrasound;

/**
 * US-2C: the probe attached over USB, through the transmit controller of its wrapped probe.
 */
public class Us2cUnit extends DefaultModeProbe {
    public Us2cUnit(String contour) {
        super(contour);
        setPrefix("USC");
    }
}
