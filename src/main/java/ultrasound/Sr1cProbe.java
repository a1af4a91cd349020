package ultrasound;

/**
 * SR-1C: the Wi-Fi probe, on the descriptor of its family.
 */
public class Sr1cProbe extends WhpDevice {
    public Sr1cProbe(String contour) {
        super(contour);
        setPrefix("WRP");
    }
}
