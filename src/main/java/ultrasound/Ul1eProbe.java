package ultrasound;

/**
 * UL-1E: the Wi-Fi probe, on the descriptor of its family.
 */
public class Ul1eProbe extends WhpDevice {
    public Ul1eProbe(String contour) {
        super(contour);
        setPrefix("ULP");
    }
}
