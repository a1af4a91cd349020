package ultrasound;

/**
 * SW-1C: the Wi-Fi probe, on the descriptor of its family.
 */
public class Sw1cProbe extends WhpDevice {
    public Sw1cProbe(String contour) {
        super(contour);
        setPrefix("WWP");
    }
}
