package ultrasound;

/**
 * UL-3C: the Wi-Fi probe, on the descriptor of its family.
 */
public class Ul3cProbe extends WhpDevice {
    public Ul3cProbe(String contour) {
        super(contour);
        setPrefix("ULP");
    }
}
