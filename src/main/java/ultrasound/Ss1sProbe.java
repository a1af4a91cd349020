package ultrasound;

/**
 * SS-1S: the Wi-Fi probe, on the descriptor of its family.
 */
public class Ss1sProbe extends SectorScanPreset {
    public Ss1sProbe(String contour) {
        super(contour);
        setPrefix("WSP");
    }
}
