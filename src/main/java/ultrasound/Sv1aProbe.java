package ultrasound;

/**
 * SV-1A: the Wi-Fi probe, on the descriptor of its family.
 */
public class Sv1aProbe extends WhpDevice {
    public Sv1aProbe(String contour) {
        super(contour);
        setPrefix("WVP");
    }
}
