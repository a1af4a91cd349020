package ultrasound;

/**
 * SL-1: the Wi-Fi probe, on the descriptor of its family.
 */
public class Sl1Probe extends WhpDevice {
    public Sl1Probe(String contour) {
        super(contour);
        setPrefix("WHP");
    }
}
