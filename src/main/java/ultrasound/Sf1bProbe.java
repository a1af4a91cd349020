package ultrasound;

/**
 * SF-1B: the Wi-Fi probe, on the descriptor of its family.
 */
public class Sf1bProbe extends WfpConfig {
    public Sf1bProbe(String contour) {
        super(contour);
        setPrefix("WFP");
    }
}
