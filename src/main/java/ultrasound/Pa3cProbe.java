package ultrasound;

/**
 * PA-3C: the Wi-Fi probe, on the descriptor of its family.
 */
public class Pa3cProbe extends WhpDevice {
    public Pa3cProbe(String contour) {
        super(contour);
        setPrefix("PAP");
    }
}
