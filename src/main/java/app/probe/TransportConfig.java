package app.probe;

/**
 * A transducer node's child: the settings of each transducer of a device, bound under its slot
 * (TRANS_DEFAULT for a single transducer, TRANS_A, TRANS_B ... in the device's order).
 */
public class TransportConfig extends Child {

    public enum TransportMode {
        TRANS_DEFAULT, TRANS_A, TRANS_B, TRANS_C, TRANS_D, TRANS_E, TRANS_F, TRANS_G, TRANS_H, TRANS_I, TRANS_J, TRANS_M
    }

    /** The slot of the transducer at index (0 is TRANS_A); outside the slots, TRANS_DEFAULT. */
    public static String forIndex(int index) {
        TransportMode[] modes = TransportMode.values();
        return (index >= 0 && index + 1 < modes.length ? modes[index + 1] : TransportMode.TRANS_DEFAULT).toString();
    }
}
