package ultrasound;

/**
 * UX-5C: the probe attached over USB, through the transmit controller of its wrapped probe.
 */
public class Ux5cUnit extends DefaultModeProbe {
    public Ux5cUnit(String contour) {
        super(contour);
        setPrefix("UXC");
    }
}
