package ultrasound;

/**
 * SU-2: the Wi-Fi probe, on the descriptor of its family.
 */
public class Su2Probe extends ScannerDevice {
    public Su2Probe(String contour) {
        super(contour);
        setPrefix("WUP");
    }
}
