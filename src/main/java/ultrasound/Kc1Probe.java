package ultrasound;

/**
 * KC-1: the Wi-Fi probe, on the descriptor of its family.
 */
public class Kc1Probe extends WhpDevice {
    public Kc1Probe(String contour) {
        super(contour);
        setPrefix("KCP");
    }
}
