package ultrasound;

/**
 * US-1H: the Wi-Fi probe, on the descriptor of its family.
 */
public class Us1hProbe extends WhpDevice {
    public Us1hProbe(String contour) {
        super(contour);
        setPrefix("USP");
    }
}
