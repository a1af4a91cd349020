package ultrasound;

/**
 * SS-1B: the Wi-Fi probe, on the descriptor of its family.
 */
public class Ss1bProbe extends SectorScanPreset {
    public Ss1bProbe(String contour) {
        super(contour);
        setPrefix("WSP");
    }
}
