package ultrasound;

/**
 * SL-2S: the Wi-Fi probe, on the descriptor of its family.
 */
public class Sl2sProbe extends WlpProbe {
    public Sl2sProbe(String contour) {
        super(contour);
        setPrefix("WLP");
    }
}
