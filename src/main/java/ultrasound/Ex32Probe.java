package ultrasound;

/**
 * EX-32: the Wi-Fi probe, on the descriptor of its family.
 */
public class Ex32Probe extends WhpDevice {
    public Ex32Probe(String contour) {
        super(contour);
        setPrefix("EXP");
    }
}
