package ultrasound;

/**
 * SX-1T: the Wi-Fi probe with two sub-probes, A and B, on the descriptor of its family.
 */
public class SxOneTProbe extends ProbeSx1Config {
    public SxOneTProbe(String contour) {
        super(contour);
        setPrefix("WXP");
        // Each sub-probe name inserts its letter at the first space of the contour.
        int n = contour.indexOf(" ");
        probeA = new ProbeSx1ALink(contour.substring(0, n) + "A" + contour.substring(n));
        probeB = new ProbeSx1BLink(contour.substring(0, n) + "B" + contour.substring(n));
        selectProbe(0);
    }
}
