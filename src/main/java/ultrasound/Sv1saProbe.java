package ultrasound;

/**
 * SV-1SA: the Wi-Fi probe, on the descriptor of its family.
 */
public class Sv1saProbe extends WhpDevice {
    public Sv1saProbe(String contour) {
        super(contour);
        setPrefix("WVP");
    }
}
