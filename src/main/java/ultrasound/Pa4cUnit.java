package ultrasound;

/**
 * PA-4C: the probe attached over USB, through the transmit controller of its wrapped probe.
 */
public class Pa4cUnit extends PrimaryPaProbe {
    public Pa4cUnit(String contour) {
        super(contour);
        setPrefix("PAC");
    }
}
