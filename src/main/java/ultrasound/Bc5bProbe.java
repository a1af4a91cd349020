package ultrasound;

/**
 * BC-5B: the Wi-Fi probe, on the descriptor of its family.
 */
public class Bc5bProbe extends WhpDevice {
    public Bc5bProbe(String contour) {
        super(contour);
        setPrefix("BCP");
    }
}
