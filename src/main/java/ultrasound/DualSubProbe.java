package ultrasound;

/**
 * UX-8T: the Wi-Fi probe with two sub-probes, A and B, on the descriptor of its family.
 */
public class DualSubProbe extends DualChannelDevice {
    public DualSubProbe(String contour) {
        super(contour);
        setPrefix("UXC");
        // Each sub-probe name inserts its letter at the first space of the contour.
        int n = contour.indexOf(" ");
        probeA = new ChannelAConfig(contour.substring(0, n) + "A" + contour.substring(n));
        probeB = new ChannelBConfig(contour.substring(0, n) + "B" + contour.substring(n));
        selectProbe(0);
    }
}
