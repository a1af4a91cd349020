package ultrasound;

/**
 * PA-3C: the probe attached over USB, through the transmit controller of its wrapped probe.
 */
public class Pa3cUnit extends PrimaryPaProbe {
    public Pa3cUnit(String contour) {
        super(contour);
        setPrefix("PAC");
    }
}
