package ultrasound;

/**
 * EQ-3: the Wi-Fi probe, on the descriptor of its family.
 */
public class Eq3Probe extends WhpDevice {
    public Eq3Probe(String contour) {
        super(contour);
        setPrefix("EQP");
    }
}
