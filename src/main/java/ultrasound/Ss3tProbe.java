package ultrasound;

/**
 * SS-3T: the Wi-Fi probe, on the descriptor of its family.
 */
public class Ss3tProbe extends SectorScanPreset {
    public Ss3tProbe(String contour) {
        super(contour);
        setPrefix("WSP");
    }
}
