package ultrasound;

/**
 * UW-1C: the probe attached over USB, through the transmit controller of its wrapped probe.
 */
public class Uw1cUnit extends DefaultModeProbe {
    public Uw1cUnit(String contour) {
        super(contour);
        setPrefix("UWC");
    }
}
