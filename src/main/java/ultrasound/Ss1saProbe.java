package ultrasound;

/**
 * SS-1SA: the Wi-Fi probe, on the descriptor of its family.
 */
public class Ss1saProbe extends SectorScanPreset {
    public Ss1saProbe(String contour) {
        super(contour);
        setPrefix("WSP");
    }
}
