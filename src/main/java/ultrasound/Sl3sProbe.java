package ultrasound;

/**
 * SL-3S: the Wi-Fi probe, on the descriptor of its family.
 */
public class Sl3sProbe extends WhpDevice {
    public Sl3sProbe(String contour) {
        super(contour);
        setPrefix("WHP");
    }
}
