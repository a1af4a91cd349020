package ultrasound;

/**
 * SC-2C: the Wi-Fi probe, on the descriptor of its family.
 */
public class Sc2cProbe extends WhpDevice {
    public Sc2cProbe(String contour) {
        super(contour);
        setPrefix("WCP");
    }
}
