package ultrasound;

/**
 * SL-5C: the Wi-Fi probe, on the descriptor of its family.
 */
public class Sl5cProbe extends WhpDevice {
    public Sl5cProbe(String contour) {
        super(contour);
        setPrefix("WHP");
    }
}
