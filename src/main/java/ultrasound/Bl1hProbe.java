package ultrasound;

/**
 * BL-1H: the Wi-Fi probe, on the descriptor of its family.
 */
public class Bl1hProbe extends WhpDevice {
    public Bl1hProbe(String contour) {
        super(contour);
        setPrefix("BLP");
    }
}
