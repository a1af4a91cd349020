package ultrasound;

/**
 * BC-5H: the Wi-Fi probe, on the descriptor of its family.
 */
public class Bc5hProbe extends WhpDevice {
    public Bc5hProbe(String contour) {
        super(contour);
        setPrefix("BCP");
    }
}
