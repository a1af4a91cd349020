package ultrasound;

/**
 * KX-1C: the Wi-Fi probe with two sub-probes, A and B, on the descriptor of its family.
 */
public class Kx1cProbe extends KxProbe {
    public Kx1cProbe(String contour) {
        super(contour);
        setPrefix("KXA");
        // Each sub-probe name inserts its letter at the first space of the contour.
        int n = contour.indexOf(" ");
        probeA = new ProbeSx8Link(contour.substring(0, n) + "A" + contour.substring(n));
        probeB = new KxProbeB(contour.substring(0, n) + "B" + contour.substring(n));
        selectProbe(0);
    }
}
