package ultrasound;

/**
 * SV-1S: the Wi-Fi probe, on the descriptor of its family.
 */
public class Sv1sProbe extends WhpDevice {
    public Sv1sProbe(String contour) {
        super(contour);
        setPrefix("WVP");
    }
}
