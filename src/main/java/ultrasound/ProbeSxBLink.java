package ultrasound;

/**
 * Head B of the SX-8CT and SXP probes: a probe of its own, named after the switchable probe with the head letter put in
 * before the first space.
 */
public class ProbeSxBLink extends ProbeBase {

    public ProbeSxBLink(String name) {
        super(name);
    }
}
