package ultrasound;

/**
 * MT-50: the Wi-Fi probe, on the descriptor of its family.
 */
public class Mt50Probe extends WhpDevice {
    public Mt50Probe(String contour) {
        super(contour);
        setPrefix("MTP");
    }
}
