package ultrasound;

/**
 * SS-3C: the Wi-Fi probe, on the descriptor of its family.
 */
public class Ss3cProbe extends SectorScanPreset {
    public Ss3cProbe(String contour) {
        super(contour);
        setPrefix("WSP");
    }
}
