package ultrasound;

/**
 * DW-P1: the Wi-Fi probe, on the descriptor of its family.
 */
public class Dwp1Probe extends WhpDevice {
    public Dwp1Probe(String contour) {
        super(contour);
        setPrefix("DWP");
    }
}
