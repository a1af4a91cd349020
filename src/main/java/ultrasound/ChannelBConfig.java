package ultrasound;

/**
 * Head B of the UX-8P and MX6 probes: a probe of its own, named after the switchable probe with the head letter put in
 * before the first space.
 */
public class ChannelBConfig extends ProbeBase {

    public ChannelBConfig(String name) {
        super(name);
    }
}
