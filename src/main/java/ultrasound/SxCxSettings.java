package ultrasound;

/**
 * Head A of the SX-8CX probe: a probe of its own, named after the switchable probe with the head letter put in
 * before the first space.
 */
public class SxCxSettings extends ProbeBase {

    public SxCxSettings(String name) {
        super(name);
    }
}
