package ultrasound;

/**
 * US-1E: the Wi-Fi probe, on the descriptor of its family.
 */
public class Us1eProbe extends WhpDevice {
    public Us1eProbe(String contour) {
        super(contour);
        setPrefix("USP");
    }
}
