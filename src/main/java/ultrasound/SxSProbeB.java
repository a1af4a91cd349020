package ultrasound;

/**
 * Head B of the SX-1CS probe: a probe of its own, named after the switchable probe with the head letter put in
 * before the first space.
 */
public class SxSProbeB extends ProbeBase {

    public SxSProbeB(String name) {
        super(name);
    }
}
