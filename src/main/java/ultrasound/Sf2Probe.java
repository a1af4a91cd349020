package ultrasound;

/**
 * SF-2: the Wi-Fi probe, on the descriptor of its family.
 */
public class Sf2Probe extends WfpConfig {
    public Sf2Probe(String contour) {
        super(contour);
        setPrefix("WFP");
    }
}
