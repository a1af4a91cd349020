package ultrasound;

/**
 * SS-5HS: the Wi-Fi probe, on the descriptor of its family.
 */
public class Ss5hsProbe extends SectorScanPreset {
    public Ss5hsProbe(String contour) {
        super(contour);
        setPrefix("WSP");
    }
}
