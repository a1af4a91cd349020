package ultrasound;

/**
 * SC-1S: the Wi-Fi probe, on the descriptor of its family.
 */
public class Sc1sProbe extends WhpDevice {
    public Sc1sProbe(String contour) {
        super(contour);
        setPrefix("WCP");
    }
}
