package ultrasound;

/**
 * PL-1C: the Wi-Fi probe, on the descriptor of its family.
 */
public class Pl1cProbe extends WhpDevice {
    public Pl1cProbe(String contour) {
        super(contour);
        setPrefix("PLP");
    }
}
