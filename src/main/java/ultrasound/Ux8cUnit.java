package ultrasound;

/**
 * UX-8C: the probe attached over USB, through the transmit controller of its wrapped probe.
 */
public class Ux8cUnit extends DefaultModeProbe {
    public Ux8cUnit(String contour) {
        super(contour);
        setPrefix("UXC");
    }
}
