package ultrasound;

/**
 * UX-8T: the probe attached over USB, through the transmit controller of its wrapped probe.
 */
public class Ux8tUnit extends DefaultModeProbe {
    public Ux8tUnit(String contour) {
        super(contour);
        setPrefix("UXC");
    }
}
