package ultrasound;

/**
 * PA-1C: the Wi-Fi probe, on the descriptor of its family.
 */
public class Pa1cProbe extends WhpDevice {
    public Pa1cProbe(String contour) {
        super(contour);
        setPrefix("PAP");
    }
}
