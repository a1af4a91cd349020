package ultrasound;

/**
 * Head A of the SX-4C probe: a probe of its own, named after the switchable probe with the head letter put in
 * before the first space.
 */
public class Channel extends ProbeBase {

    public Channel(String name) {
        super(name);
    }
}
