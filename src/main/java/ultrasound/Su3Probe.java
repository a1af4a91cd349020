package ultrasound;

/**
 * SU-3: the Wi-Fi probe, on the descriptor of its family.
 */
public class Su3Probe extends ScannerDevice {
    public Su3Probe(String contour) {
        super(contour);
        setPrefix("WUP");
    }
}
