package ultrasound;

/**
 * SL-3V: the Wi-Fi probe, on the descriptor of its family.
 */
public class Sl3vProbe extends WhpDevice {
    public Sl3vProbe(String contour) {
        super(contour);
        setPrefix("WHP");
    }
}
