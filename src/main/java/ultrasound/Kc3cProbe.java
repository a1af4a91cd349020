package ultrasound;

/**
 * KC-3C: the Wi-Fi probe, on the descriptor of its family.
 */
public class Kc3cProbe extends WhpDevice {
    public Kc3cProbe(String contour) {
        super(contour);
        setPrefix("KCP");
    }
}
