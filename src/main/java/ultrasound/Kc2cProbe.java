package ultrasound;

/**
 * KC-2C: the Wi-Fi probe, on the descriptor of its family.
 */
public class Kc2cProbe extends WhpDevice {
    public Kc2cProbe(String contour) {
        super(contour);
        setPrefix("KCP");
    }
}
