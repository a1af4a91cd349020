package ultrasound;

/**
 * SA-1C: the Wi-Fi probe, on the descriptor of its family.
 */
public class Sa1cProbe extends WhpDevice {
    public Sa1cProbe(String contour) {
        super(contour);
        setPrefix("WAP");
    }
}
