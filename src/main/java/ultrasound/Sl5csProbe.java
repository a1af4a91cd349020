package ultrasound;

/**
 * SL-5CS: the Wi-Fi probe, on the descriptor of its family.
 */
public class Sl5csProbe extends WhpDevice {
    public Sl5csProbe(String contour) {
        super(contour);
        setPrefix("WHP");
    }
}
