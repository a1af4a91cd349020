package ultrasound;

/**
 * SS-3H: the Wi-Fi probe, on the descriptor of its family.
 */
public class Ss3hProbe extends SectorScanPreset {
    public Ss3hProbe(String contour) {
        super(contour);
        setPrefix("WSP");
    }
}
