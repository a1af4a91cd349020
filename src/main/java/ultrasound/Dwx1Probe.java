package ultrasound;

/**
 * DW-X1: the Wi-Fi probe, on the descriptor of its family.
 */
public class Dwx1Probe extends WhpDevice {
    public Dwx1Probe(String contour) {
        super(contour);
        setPrefix("DWP");
    }
}
