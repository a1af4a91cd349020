package ultrasound;

/**
 * EU-1C: the Wi-Fi probe, on the descriptor of its family.
 */
public class Eu1cProbe extends WhpDevice {
    public Eu1cProbe(String contour) {
        super(contour);
        setPrefix("EUP");
    }
}
