package ultrasound;

/**
 * US-3C: the Wi-Fi probe, on the descriptor of its family.
 */
public class Us3cProbe extends WhpDevice {
    public Us3cProbe(String contour) {
        super(contour);
        setPrefix("USP");
    }
}
