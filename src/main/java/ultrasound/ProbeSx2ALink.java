package ultrasound;

/**
 * Head A of the SX-2C probe: a probe of its own, named after the switchable probe with the head letter put in
 * before the first space.
 */
public class ProbeSx2ALink extends ProbeBase {

    public ProbeSx2ALink(String name) {
        super(name);
    }
}
