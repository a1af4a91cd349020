package ultrasound;

/**
 * SL-2H: the Wi-Fi probe, on the descriptor of its family.
 */
public class Sl2hProbe extends WlpProbe {
    public Sl2hProbe(String contour) {
        super(contour);
        setPrefix("WLP");
    }
}
