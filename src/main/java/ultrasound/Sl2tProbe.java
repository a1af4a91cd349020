package ultrasound;

/**
 * SL-2T: the Wi-Fi probe, on the descriptor of its family.
 */
public class Sl2tProbe extends WlpProbe {
    public Sl2tProbe(String contour) {
        super(contour);
        setPrefix("WLP");
    }
}
