package ultrasound;

/**
 * SV-2: the Wi-Fi probe, on the descriptor of its family.
 */
public class Sv2Probe extends WhpDevice {
    public Sv2Probe(String contour) {
        super(contour);
        setPrefix("WVP");
    }
}
