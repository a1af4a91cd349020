package ultrasound;

/**
 * DW-C1: the Wi-Fi probe, on the descriptor of its family.
 */
public class Dwc1Probe extends WhpDevice {
    public Dwc1Probe(String contour) {
        super(contour);
        setPrefix("DWP");
    }
}
