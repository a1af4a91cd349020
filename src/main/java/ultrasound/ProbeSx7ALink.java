package ultrasound;

/**
 * Head A of the SX-7T probe: a probe of its own, named after the switchable probe with the head letter put in
 * before the first space.
 */
public class ProbeSx7ALink extends ProbeBase {

    public ProbeSx7ALink(String name) {
        super(name);
    }
}
