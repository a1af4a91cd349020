package ultrasound;

/**
 * BL-1B: the Wi-Fi probe, on the descriptor of its family.
 */
public class Bl1bProbe extends WhpDevice {
    public Bl1bProbe(String contour) {
        super(contour);
        setPrefix("BLP");
    }
}
