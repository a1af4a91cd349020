package ultrasound;

/**
 * Descriptor of the probes whose sessions take the 0xAB 0xBA status (GainProbe, StateTrackingProbe).
 */
public class ScanModeBase extends ProbeSettings {

    public ScanModeBase(String name) {
        super(name);
    }

    public ScanModeBase() {
    }

    public String getModeName() {
        return modelName;
    }

    public boolean isConvex() {
        return !imaging.linear;
    }
}
