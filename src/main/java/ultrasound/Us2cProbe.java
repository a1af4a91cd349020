package ultrasound;

/**
 * US-2C: the Wi-Fi probe, on the descriptor of its family.
 */
public class Us2cProbe extends WhpDevice {
    public Us2cProbe(String contour) {
        super(contour);
        setPrefix("USP");
    }
}
