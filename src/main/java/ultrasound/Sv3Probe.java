package ultrasound;

/**
 * SV-3: the Wi-Fi probe, on the descriptor of its family.
 */
public class Sv3Probe extends WhpDevice {
    public Sv3Probe(String contour) {
        super(contour);
        setPrefix("WVP");
    }
}
