package ultrasound;

/**
 * SS-2: the Wi-Fi probe, on the descriptor of its family.
 */
public class Ss2Probe extends SectorScanPreset {
    public Ss2Probe(String contour) {
        super(contour);
        setPrefix("WSP");
    }
}
