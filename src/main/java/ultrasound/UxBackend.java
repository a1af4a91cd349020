package ultrasound;

/**
 * Head B of the UX-1C probe: a probe of its own, named after the switchable probe with the head letter put in
 * before the first space.
 */
public class UxBackend extends ProbeBase {

    public UxBackend(String name) {
        super(name);
    }
}
