package ultrasound;

/**
 * US-1C: the Wi-Fi probe, on the descriptor of its family.
 */
public class Us1cProbe extends WhpDevice {
    public Us1cProbe(String contour) {
        super(contour);
        setPrefix("USP");
    }
}
