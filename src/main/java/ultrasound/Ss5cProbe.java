package ultrasound;

/**
 * SS-5C: the Wi-Fi probe, on the descriptor of its family.
 */
public class Ss5cProbe extends SectorScanPreset {
    public Ss5cProbe(String contour) {
        super(contour);
        setPrefix("WSP");
    }
}
