package ultrasound;

/**
 * EX-1C: the Wi-Fi probe, on the descriptor of its family.
 */
public class Ex1cProbe extends WhpDevice {
    public Ex1cProbe(String contour) {
        super(contour);
        setPrefix("EXP");
    }
}
