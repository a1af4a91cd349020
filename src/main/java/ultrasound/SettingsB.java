package ultrasound;

/**
 * Head B of the SX-4C and SX-4CS probes: a probe of its own, named after the switchable probe with the head letter put in
 * before the first space.
 */
public class SettingsB extends ProbeBase {

    public SettingsB(String name) {
        super(name);
    }
}
