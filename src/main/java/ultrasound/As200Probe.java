package ultrasound;

/**
 * AS200: the Wi-Fi probe, on the descriptor of its family.
 */
public class As200Probe extends WhpDevice {
    public As200Probe(String contour) {
        super(contour);
        setPrefix("ASP");
    }
}
