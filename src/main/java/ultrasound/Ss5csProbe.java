package ultrasound;

/**
 * SS-5CS: the Wi-Fi probe, on the descriptor of its family.
 */
public class Ss5csProbe extends SectorScanPreset {
    public Ss5csProbe(String contour) {
        super(contour);
        setPrefix("WSP");
    }
}
