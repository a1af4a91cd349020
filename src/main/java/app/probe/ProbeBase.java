package app.probe;

import java.util.List;

/**
 * A device of the app.probe stack, built by PrinterFactory from the name a discovery found. It
 * makes its transport (createTransport) and, once that is connected, the session that reads the
 * probe's frames and settings (createSession). Its transducers are its probes; PrinterFactory sets
 * the address the transport reaches.
 */
public abstract class ProbeBase extends ModuleKey {
    public static final ModuleKey EMPTY = new ModuleKey();

    /** The device of a name no table knows: it has no transport and no session. */
    public static final ProbeBase UNKNOWN = new ProbeBase() {
        @Override
        public Source createTransport() {
            return Source.NONE;
        }

        @Override
        public DefaultSensor createSession(Source source) {
            return DefaultSensor.EMPTY;
        }
    };

    public enum ProbeType {
        PROBE_WIFI,
        PROBE_USB
    }

    public String name;
    public String model;
    public char variant;
    public List<Probe> probes;
    public SettingGroup settings;
    public String address = "";

    public abstract Source createTransport();

    public abstract DefaultSensor createSession(Source source);

    public int getBeamCount() {
        return probes == null ? 0 : probes.size();
    }

    public Probe getBeam(int index) {
        return probes.get(index);
    }
}
