package ultrasound;

/**
 * MX6: the probe attached over USB, through the transmit controller of its wrapped probe.
 */
public class Mx6Unit extends DefaultModeProbe {
    public Mx6Unit(String contour) {
        super(contour);
        setPrefix("MX6");
    }
}
