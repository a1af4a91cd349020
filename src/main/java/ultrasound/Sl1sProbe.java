package ultrasound;

/**
 * SL-1S: the Wi-Fi probe, on the descriptor of its family.
 */
public class Sl1sProbe extends WhpDevice {
    public Sl1sProbe(String contour) {
        super(contour);
        setPrefix("WHP");
    }
}
