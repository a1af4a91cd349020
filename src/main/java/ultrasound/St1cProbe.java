package ultrasound;

/**
 * ST-1C: the Wi-Fi probe, on the descriptor of its family.
 */
public class St1cProbe extends WhpDevice {
    public St1cProbe(String contour) {
        super(contour);
        setPrefix("WTP");
    }
}
