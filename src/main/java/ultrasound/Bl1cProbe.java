package ultrasound;

/**
 * BL-1C: the Wi-Fi probe, on the descriptor of its family.
 */
public class Bl1cProbe extends WhpDevice {
    public Bl1cProbe(String contour) {
        super(contour);
        setPrefix("BLP");
    }
}
