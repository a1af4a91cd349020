package ultrasound;

/**
 * UX-2C: the probe attached over USB, through the transmit controller of its wrapped probe.
 */
public class Ux2cUnit extends DefaultModeProbe {
    public Ux2cUnit(String contour) {
        super(contour);
        setPrefix("UXC");
    }
}
