package ultrasound;

/**
 * PA-4C: the Wi-Fi probe, on the descriptor of its family.
 */
public class Pa4cProbe extends WhpDevice {
    public Pa4cProbe(String contour) {
        super(contour);
        setPrefix("PAP");
    }
}
