package ultrasound;

/**
 * PL-1C: the probe attached over USB, through the transmit controller of its wrapped probe.
 */
public class Pl1cUnit extends DefaultModeProbe {
    public Pl1cUnit(String contour) {
        super(contour);
        setPrefix("PLC");
    }
}
