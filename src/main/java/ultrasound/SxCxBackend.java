package ultrasound;

/**
 * Head B of the SX-8CX probe: a probe of its own, named after the switchable probe with the head letter put in
 * before the first space.
 */
public class SxCxBackend extends ProbeBase {

    public SxCxBackend(String name) {
        super(name);
    }
}
