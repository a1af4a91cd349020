package ultrasound;

/**
 * SU-3A: the Wi-Fi probe, on the descriptor of its family.
 */
public class Su3aProbe extends ScannerDevice {
    public Su3aProbe(String contour) {
        super(contour);
        setPrefix("WUP");
    }
}
