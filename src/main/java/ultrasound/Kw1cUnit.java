package ultrasound;

/**
 * KW-1C: the probe attached over USB, through the transmit controller of its wrapped probe.
 */
public class Kw1cUnit extends DefaultModeProbe {
    public Kw1cUnit(String contour) {
        super(contour);
        setPrefix("KWC");
    }
}
