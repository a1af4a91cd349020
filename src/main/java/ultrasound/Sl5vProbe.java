package ultrasound;

/**
 * SL-5V: the Wi-Fi probe, on the descriptor of its family.
 */
public class Sl5vProbe extends WhpDevice {
    public Sl5vProbe(String contour) {
        super(contour);
        setPrefix("WHP");
    }
}
