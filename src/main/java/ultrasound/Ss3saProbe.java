package ultrasound;

/**
 * SS-3SA: the Wi-Fi probe, on the descriptor of its family.
 */
public class Ss3saProbe extends SectorScanPreset {
    public Ss3saProbe(String contour) {
        super(contour);
        setPrefix("WSP");
    }
}
