package ultrasound;

/**
 * SX-2CS: the Wi-Fi probe with two sub-probes, A and B, on the descriptor of its family.
 */
public class Sx2csProbe extends SxSProbe {
    public Sx2csProbe(String contour) {
        super(contour);
        setPrefix("WXP");
        // Each sub-probe name inserts its letter at the first space of the contour.
        int n = contour.indexOf(" ");
        probeA = new SxSProbeA(contour.substring(0, n) + "A" + contour.substring(n));
        probeB = new SxSProbeB(contour.substring(0, n) + "B" + contour.substring(n));
        selectProbe(0);
    }
}
