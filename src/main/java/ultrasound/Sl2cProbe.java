package ultrasound;

/**
 * SL-2C: the Wi-Fi probe, on the descriptor of its family.
 */
public class Sl2cProbe extends WlpProbe {
    public Sl2cProbe(String contour) {
        super(contour);
        setPrefix("WLP");
    }
}
