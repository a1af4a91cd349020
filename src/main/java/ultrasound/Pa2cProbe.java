package ultrasound;

/**
 * PA-2C: the Wi-Fi probe, on the descriptor of its family.
 */
public class Pa2cProbe extends WhpDevice {
    public Pa2cProbe(String contour) {
        super(contour);
        setPrefix("PAP");
    }
}
