package ultrasound;

/**
 * Head B of the SX-1X probe: a probe of its own, named after the switchable probe with the head letter put in
 * before the first space.
 */
public class ProbeSx1BLink extends ProbeBase {

    public ProbeSx1BLink(String name) {
        super(name);
    }
}
