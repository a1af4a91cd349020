package ultrasound;

/**
 * BL-4C: the Wi-Fi probe, on the descriptor of its family.
 */
public class Bl4cProbe extends WhpDevice {
    public Bl4cProbe(String contour) {
        super(contour);
        setPrefix("BLP");
    }
}
