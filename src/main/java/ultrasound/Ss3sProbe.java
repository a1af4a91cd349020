package ultrasound;

/**
 * SS-3S: the Wi-Fi probe, on the descriptor of its family.
 */
public class Ss3sProbe extends SectorScanPreset {
    public Ss3sProbe(String contour) {
        super(contour);
        setPrefix("WSP");
    }
}
