package ultrasound;

/**
 * SL-5H: the Wi-Fi probe, on the descriptor of its family.
 */
public class Sl5hProbe extends WhpDevice {
    public Sl5hProbe(String contour) {
        super(contour);
        setPrefix("WHP");
    }
}
