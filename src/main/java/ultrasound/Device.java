package ultrasound;

/**
 * What a frame takes from the probe that made it: its names and imaging parameters. ProbeSettings
 * builds on it; the angle helper is shared by the descriptors.
 */
public class Device {

    public String name = "";
    public String baseName = "";

    public ProbeSettings.ImagingParams imaging = new ProbeSettings.ImagingParams();
    public ProbeSettings.ImagingParams imagingParams = imaging;

    /**
     * Degrees to radians, e.g. 180 gives pi.
     */
    public static float toAngle(float degrees) {
        return (float) (degrees * Math.PI / 180.0);
    }
}
