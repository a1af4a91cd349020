package ultrasound;

/**
 * Head A of the MX6 probe. The head itself switches between two configurations of the same name, A (index 0) and
 * B (index 1), like the probe it belongs to.
 */
public class SettingsD extends SwitchableProbe {

    public SettingsD(String name) {
        super(name);
        probeA = new ProbeBase(name);
        probeB = new ProbeBase(name);
        selectProbe(0);
    }
}
