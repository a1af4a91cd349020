package ultrasound;

/**
 * KL-3C: the Wi-Fi probe, on the descriptor of its family.
 */
public class Kl3cProbe extends WhpDevice {
    public Kl3cProbe(String contour) {
        super(contour);
        setPrefix("KLP");
    }
}
