package ultrasound;

/**
 * MX9: the Wi-Fi probe with two sub-probes, A and B, on the descriptor of its family.
 */
public class Mx9Probe extends MX6Device {
    public Mx9Probe(String contour) {
        super(contour);
        setPrefix("MX9");
        // Each sub-probe name inserts its letter at the first space of the contour.
        int n = contour.indexOf(" ");
        probeA = new SettingsD(contour.substring(0, n) + "A" + contour.substring(n));
        probeB = new ChannelBConfig(contour.substring(0, n) + "B" + contour.substring(n));
        selectProbe(0);
    }
}
