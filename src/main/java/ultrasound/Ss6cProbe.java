package ultrasound;

/**
 * SS-6C: the Wi-Fi probe, on the descriptor of its family.
 */
public class Ss6cProbe extends SectorScanPreset {
    public Ss6cProbe(String contour) {
        super(contour);
        setPrefix("WSP");
    }
}
