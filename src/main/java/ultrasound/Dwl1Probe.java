package ultrasound;

/**
 * DW-L1: the Wi-Fi probe, on the descriptor of its family.
 */
public class Dwl1Probe extends WhpDevice {
    public Dwl1Probe(String contour) {
        super(contour);
        setPrefix("DWP");
    }
}
