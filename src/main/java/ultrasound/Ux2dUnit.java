package ultrasound;

/**
 * UX-2D: the probe attached over USB, through the transmit controller of its wrapped probe.
 */
public class Ux2dUnit extends DefaultModeProbe {
    public Ux2dUnit(String contour) {
        super(contour);
        setPrefix("UXC");
    }
}
