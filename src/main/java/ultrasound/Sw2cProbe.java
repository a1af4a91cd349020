package ultrasound;

/**
 * SW-2C: the Wi-Fi probe, on the descriptor of its family.
 */
public class Sw2cProbe extends WhpDevice {
    public Sw2cProbe(String contour) {
        super(contour);
        setPrefix("WWP");
    }
}
