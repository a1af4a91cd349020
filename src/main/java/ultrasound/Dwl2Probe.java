package ultrasound;

/**
 * DW-L2: the Wi-Fi probe, on the descriptor of its family.
 */
public class Dwl2Probe extends WhpDevice {
    public Dwl2Probe(String contour) {
        super(contour);
        setPrefix("DWP");
    }
}
