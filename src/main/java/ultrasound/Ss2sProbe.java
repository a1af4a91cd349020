package ultrasound;

/**
 * SS-2S: the Wi-Fi probe, on the descriptor of its family.
 */
public class Ss2sProbe extends SectorScanPreset {
    public Ss2sProbe(String contour) {
        super(contour);
        setPrefix("WSP");
    }
}
