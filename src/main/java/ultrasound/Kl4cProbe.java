package ultrasound;

/**
 * KL-4C: the Wi-Fi probe, on the descriptor of its family.
 */
public class Kl4cProbe extends WhpDevice {
    public Kl4cProbe(String contour) {
        super(contour);
        setPrefix("KLP");
    }
}
