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

    /** The device's label, such as "WHP01" for "SH-2R 0001". */
    public String displayName = "";
    /** The name the device was built from: its model, a space and its serial. */
    public String name;
    public String model;
    public char variant;
    public List<Probe> probes;
    public SettingGroup settings;
    public String address = "";

    public abstract Source createTransport();

    public abstract DefaultSensor createSession(Source source);

    /** Lets the device go when the app closes; it holds nothing open itself (its transport is stopped apart). */
    public void release() {
    }

    /** Runs once the device knows its name and model, before its transducers are built; nothing here. */
    public void init() {
    }

    /** The command builder of the device's presets (the probe's dialect); devices with their own override it. */
    public PathResolver createOutputSink() {
        return new ParamPacketBuilder();
    }

    /** The device's settings: its nodes over the settings of its transducers; each session gets its own. */
    public SettingGroup buildPipeline() {
        return settings;
    }

    /**
     * The number a device name ends with (its last three digits at most), the Wi-Fi channel its
     * settings start from; 0 without one.
     */

    public static int resolveAddress(String name) {
        int start = name.length();
        while (start > name.length() - 3 && start > 0 && Character.isDigit(name.charAt(start - 1))) {

            start--;
        }
        return start < name.length() ? Integer.parseInt(name.substring(start)) : 0;
    }

    @Override
    public String getLabel() {
        return displayName;
    }

    /** The name the device was built from, such as "SH-2R 0001": the app keeps its exam type under it. */
    @Override
    public String getName() {
        return name;
    }

    /** The model, the middle part of its transducers' keys ("PROBE_WIFI.SH-2R.TRANS_DEFAULT"). */
    public String getTypeName() {
        return model;
    }


    public int getBeamCount() {
        return probes == null ? 0 : probes.size();
    }

    public Probe getBeam(int index) {
        return probes.get(index);
    }
}
