package ultrasound;

/**
 * SS-3HS: the Wi-Fi probe, on the descriptor of its family.
 */
public class Ss3hsProbe extends SectorScanPreset {
    public Ss3hsProbe(String contour) {
        super(contour);
        setPrefix("WSP");
    }
}
