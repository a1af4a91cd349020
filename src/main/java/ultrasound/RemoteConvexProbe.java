package ultrasound;

/**
 * HD-2: the Wi-Fi probe, on the descriptor of its family.
 */
public class RemoteConvexProbe extends WspProbe {
    public RemoteConvexProbe(String contour) {
        super(contour);
        setPrefix("WSP");
    }
}
