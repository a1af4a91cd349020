package ultrasound;

/**
 * SL-3C: the Wi-Fi probe, on the descriptor of its family.
 */
public class Sl3cProbe extends WhpDevice {
    public Sl3cProbe(String contour) {
        super(contour);
        setPrefix("WHP");
    }
}
