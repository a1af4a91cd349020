package ultrasound;

/**
 * SF-1A: the Wi-Fi probe, on the descriptor of its family.
 */
public class Sf1aProbe extends WfpConfig {
    public Sf1aProbe(String contour) {
        super(contour);
        setPrefix("WFP");
    }
}
