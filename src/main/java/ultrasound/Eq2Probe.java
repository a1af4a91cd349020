package ultrasound;

/**
 * EQ-2: the Wi-Fi probe, on the descriptor of its family.
 */
public class Eq2Probe extends WhpDevice {
    public Eq2Probe(String contour) {
        super(contour);
        setPrefix("EQP");
    }
}
