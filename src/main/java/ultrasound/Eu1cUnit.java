package ultrasound;

/**
 * EU-1C: the probe attached over USB, through the transmit controller of its wrapped probe.
 */
public class Eu1cUnit extends DefaultModeProbe {
    public Eu1cUnit(String contour) {
        super(contour);
        setPrefix("EUC");
    }
}
