package ultrasound;

/**
 * US-3D: the Wi-Fi probe, on the descriptor of its family.
 */
public class Us3dProbe extends WhpDevice {
    public Us3dProbe(String contour) {
        super(contour);
        setPrefix("USP");
    }
}
