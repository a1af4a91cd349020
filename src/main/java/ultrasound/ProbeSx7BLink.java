package ultrasound;

/**
 * Head B of the SX-7T probe: a probe of its own, named after the switchable probe with the head letter put in
 * before the first space.
 */
public class ProbeSx7BLink extends ProbeBase {

    public ProbeSx7BLink(String name) {
        super(name);
    }
}
