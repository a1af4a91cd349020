package ultrasound;

/**
 * PA-2C: the probe attached over USB, through the transmit controller of its wrapped probe.
 */
public class Pa2cUnit extends PrimaryPaProbe {
    public Pa2cUnit(String contour) {
        super(contour);
        setPrefix("PAC");
    }
}
