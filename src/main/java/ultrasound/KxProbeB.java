package ultrasound;

/**
 * Head B of the KX-1CT probe: a probe of its own, named after the switchable probe with the head letter put in
 * before the first space.
 */
public class KxProbeB extends ProbeBase {

    public KxProbeB(String name) {
        super(name);
    }
}
