package ultrasound;

/**
 * SV-1: the Wi-Fi probe, on the descriptor of its family.
 */
public class Sv1Probe extends WhpDevice {
    public Sv1Probe(String contour) {
        super(contour);
        setPrefix("WVP");
    }
}
