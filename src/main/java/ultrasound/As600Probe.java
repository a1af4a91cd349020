package ultrasound;

/**
 * AS600: the Wi-Fi probe, on the descriptor of its family.
 */
public class As600Probe extends WhpDevice {
    public As600Probe(String contour) {
        super(contour);
        setPrefix("ASP");
    }
}
