package ultrasound;

/**
 * SV-1E: the Wi-Fi probe, on the descriptor of its family.
 */
public class Sv1eProbe extends WhpDevice {
    public Sv1eProbe(String contour) {
        super(contour);
        setPrefix("WVP");
    }
}
