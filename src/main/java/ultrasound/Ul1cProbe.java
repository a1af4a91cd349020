package ultrasound;

/**
 * UL-1C: the Wi-Fi probe, on the descriptor of its family.
 */
public class Ul1cProbe extends WhpDevice {
    public Ul1cProbe(String contour) {
        super(contour);
        setPrefix("ULP");
    }
}
