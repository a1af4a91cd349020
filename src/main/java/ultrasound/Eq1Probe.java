package ultrasound;

/**
 * EQ-1: the Wi-Fi probe, on the descriptor of its family.
 */
public class Eq1Probe extends WhpDevice {
    public Eq1Probe(String contour) {
        super(contour);
        setPrefix("EQP");
    }
}
