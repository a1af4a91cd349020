package ultrasound;

/**
 * SX-1CT: the Wi-Fi probe with two sub-probes, A and B, on the descriptor of its family.
 */
public class Sx1ctProbe extends ProbeSx8Config {
    public Sx1ctProbe(String contour) {
        super(contour);
        setPrefix("WXP");
        // Each sub-probe name inserts its letter at the first space of the contour.
        int n = contour.indexOf(" ");
        probeA = new ProbeSx8Link(contour.substring(0, n) + "A" + contour.substring(n));
        probeB = new ProbeSxBLink(contour.substring(0, n) + "B" + contour.substring(n));
        selectProbe(0);
    }
}
