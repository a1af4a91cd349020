package ultrasound;

/**
 * Head A of the SXP probe. The head itself switches between two configurations of the same name, A (index 0) and
 * B (index 1), like the probe it belongs to.
 */
public class SxSettings extends SwitchableProbe {

    public SxSettings(String name) {
        super(name);
        probeA = new ProbeBase(name);
        probeB = new ProbeBase(name);
        selectProbe(0);
    }
}
