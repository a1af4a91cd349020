package ultrasound;

/**
 * KC-1C: the Wi-Fi probe, on the descriptor of its family.
 */
public class Kc1cProbe extends WhpDevice {
    public Kc1cProbe(String contour) {
        super(contour);
        setPrefix("KCP");
    }
}
