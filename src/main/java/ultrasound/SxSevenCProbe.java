package ultrasound;

/**
 * SX-7C: the Wi-Fi probe with two sub-probes, A and B, on the descriptor of its family.
 */
public class SxSevenCProbe extends ProbeSx7Config {
    public SxSevenCProbe(String contour) {
        super(contour);
        setPrefix("WXP");
        // Each sub-probe name inserts its letter at the first space of the contour.
        int n = contour.indexOf(" ");
        probeA = new ProbeSx7ALink(contour.substring(0, n) + "A" + contour.substring(n));
        probeB = new ProbeSx7BLink(contour.substring(0, n) + "B" + contour.substring(n));
        selectProbe(0);
    }
}
