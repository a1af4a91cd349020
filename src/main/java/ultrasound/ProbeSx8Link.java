package ultrasound;

/**
 * Head A of the SX-8CT, KX-1CT and UX-1C probes. The head itself switches between two configurations of the same name, A (index 0) and
 * B (index 1), like the probe it belongs to.
 */
public class ProbeSx8Link extends SwitchableProbe {

    public ProbeSx8Link(String name) {
        super(name);
        probeA = new ProbeBase(name);
        probeB = new ProbeBase(name);
        selectProbe(0);
    }

    /**
     * Drops the parts made for the previous selection; they are made again, for the selected
     * configuration, when next asked for.
     */
    public void reset() {
        frameReader = null;
        blockTransform = null;
        colorFlowFilter = null;
        modulator = null;
    }
}
