package ultrasound;

/**
 * KL-2: the Wi-Fi probe, on the descriptor of its family.
 */
public class Kl2Probe extends WhpDevice {
    public Kl2Probe(String contour) {
        super(contour);
        setPrefix("KLP");
    }
}
