package ultrasound;

/**
 * SS-5H: the Wi-Fi probe, on the descriptor of its family.
 */
public class Ss5hProbe extends SectorScanPreset {
    public Ss5hProbe(String contour) {
        super(contour);
        setPrefix("WSP");
    }
}
