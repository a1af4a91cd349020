package ultrasound;

/**
 * Head A of the SX-1CS probe: a probe of its own, named after the switchable probe with the head letter put in
 * before the first space.
 */
public class SxSProbeA extends ProbeBase {

    public SxSProbeA(String name) {
        super(name);
    }
}
