package ultrasound;

/**
 * US-2T: the Wi-Fi probe, on the descriptor of its family.
 */
public class Us2tProbe extends WhpDevice {
    public Us2tProbe(String contour) {
        super(contour);
        setPrefix("USP");
    }
}
