package ultrasound;

/**
 * UL-1H: the Wi-Fi probe, on the descriptor of its family.
 */
public class Ul1hProbe extends WhpDevice {
    public Ul1hProbe(String contour) {
        super(contour);
        setPrefix("ULP");
    }
}
