package ultrasound;

/**
 * BC-5C: the Wi-Fi probe, on the descriptor of its family.
 */
public class Bc5cProbe extends WhpDevice {
    public Bc5cProbe(String contour) {
        super(contour);
        setPrefix("BCP");
    }
}
