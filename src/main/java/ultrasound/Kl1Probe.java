package ultrasound;

/**
 * KL-1: the Wi-Fi probe, on the descriptor of its family.
 */
public class Kl1Probe extends WhpDevice {
    public Kl1Probe(String contour) {
        super(contour);
        setPrefix("KLP");
    }
}
