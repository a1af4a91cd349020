package ultrasound;

/**
 * KW-1C: the Wi-Fi probe, on the descriptor of its family.
 */
public class Kw1cProbe extends WhpDevice {
    public Kw1cProbe(String contour) {
        super(contour);
        setPrefix("KWP");
    }
}
