package ultrasound;

/**
 * Head A of the SX-4CS probe: a probe of its own, named after the switchable probe with the head letter put in
 * before the first space.
 */
public class SettingsA extends ProbeBase {

    public SettingsA(String name) {
        super(name);
    }
}
