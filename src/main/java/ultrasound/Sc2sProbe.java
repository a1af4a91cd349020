package ultrasound;

/**
 * SC-2S: the Wi-Fi probe, on the descriptor of its family.
 */
public class Sc2sProbe extends WhpDevice {
    public Sc2sProbe(String contour) {
        super(contour);
        setPrefix("WCP");
    }
}
