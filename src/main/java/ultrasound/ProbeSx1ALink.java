package ultrasound;

/**
 * Head A of the SX-1X probe: a probe of its own, named after the switchable probe with the head letter put in
 * before the first space.
 */
public class ProbeSx1ALink extends ProbeBase {

    public ProbeSx1ALink(String name) {
        super(name);
    }
}
