package ultrasound;

/**
 * SR-2C: the Wi-Fi probe, on the descriptor of its family.
 */
public class Sr2cProbe extends WhpDevice {
    public Sr2cProbe(String contour) {
        super(contour);
        setPrefix("WRP");
    }
}
