package ultrasound;

/**
 * KC-3CS: the Wi-Fi probe, on the descriptor of its family.
 */
public class Kc3csProbe extends WhpDevice {
    public Kc3csProbe(String contour) {
        super(contour);
        setPrefix("KCP");
    }
}
