package ultrasound;

/**
 * SX-1C: the Wi-Fi probe with two sub-probes, A and B, on the descriptor of its family.
 */
public class Sx1cProbe extends SxCProbe {
    public Sx1cProbe(String contour) {
        super(contour);
        setPrefix("WXP");
        // Each sub-probe name inserts its letter at the first space of the contour.
        int n = contour.indexOf(" ");
        probeA = new Channel(contour.substring(0, n) + "A" + contour.substring(n));
        probeB = new SettingsB(contour.substring(0, n) + "B" + contour.substring(n));
        selectProbe(0);
    }
}
