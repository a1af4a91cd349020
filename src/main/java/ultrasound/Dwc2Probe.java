package ultrasound;

/**
 * DW-C2: the Wi-Fi probe, on the descriptor of its family.
 */
public class Dwc2Probe extends WhpDevice {
    public Dwc2Probe(String contour) {
        super(contour);
        setPrefix("DWP");
    }
}
