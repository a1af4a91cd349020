package ultrasound;

/**
 * UX-8P: the probe attached over USB, through the transmit controller of its wrapped probe.
 */
public class Ux8pUnit extends DefaultModeProbe {
    public Ux8pUnit(String contour) {
        super(contour);
        setPrefix("UXC");
    }
}
