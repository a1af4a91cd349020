package ultrasound;

/**
 * SS-6C: the probe attached over USB, through the transmit controller of its wrapped probe.
 */
public class Ss6cUnit extends DefaultModeProbe {
    public Ss6cUnit(String contour) {
        super(contour);
        setPrefix("SSC");
    }
}
