package ultrasound;

/**
 * AL200: the Wi-Fi probe, on the descriptor of its family.
 */
public class Al200Probe extends WhpDevice {
    public Al200Probe(String contour) {
        super(contour);
        setPrefix("ALP");
    }
}
