package ultrasound;

/**
 * SL-3T: the Wi-Fi probe, on the descriptor of its family.
 */
public class Sl3tProbe extends WhpDevice {
    public Sl3tProbe(String contour) {
        super(contour);
        setPrefix("WHP");
    }
}
