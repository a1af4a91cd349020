package ultrasound;

/**
 * Head B of the SX-2C probe: a probe of its own, named after the switchable probe with the head letter put in
 * before the first space.
 */
public class ProbeSx2BLink extends ProbeBase {

    public ProbeSx2BLink(String name) {
        super(name);
    }
}
