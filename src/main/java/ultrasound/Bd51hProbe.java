package ultrasound;

/**
 * BD-51H: the Wi-Fi probe, on the descriptor of its family.
 */
public class Bd51hProbe extends WhpDevice {
    public Bd51hProbe(String contour) {
        super(contour);
        setPrefix("BDP");
    }
}
