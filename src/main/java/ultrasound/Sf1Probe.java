package ultrasound;

/**
 * SF-1: the Wi-Fi probe, on the descriptor of its family.
 */
public class Sf1Probe extends WfpConfig {
    public Sf1Probe(String contour) {
        super(contour);
        setPrefix("WFP");
    }
}
