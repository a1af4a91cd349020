package ultrasound;

/**
 * HD-1A: the Wi-Fi probe, on the descriptor of its family.
 */
public class MicroConvexProbe extends WmpPreset {
    public MicroConvexProbe(String contour) {
        super(contour);
        setPrefix("WMP");
    }
}
