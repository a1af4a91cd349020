package app.probe;

import java.util.ArrayList;
import java.util.List;

/**
 * One transducer of a device: its key ("PROBE_WIFI.<model>.TRANS_x"), its settings, and its scan
 * presets, the default one and, on a transducer with a built-in PA, the PA one.
 */
public class Probe {
    public String name;
    public SettingGroup settings;
    public ScanPreset defaultPreset;
    public ScanPreset paPreset;

    public Probe(String name, SettingGroup settings, ScanPreset defaultPreset) {
        this(name, settings, defaultPreset, null);
    }

    public Probe(String name, SettingGroup settings, ScanPreset defaultPreset, ScanPreset paPreset) {
        this.name = name;
        this.settings = settings;
        this.defaultPreset = defaultPreset;
        this.paPreset = paPreset;
    }

    /** The transducer's label, shown with its frames: its key. */
    public String getLabel() {
        return name;
    }

    public ScanPreset getDefaultPreset() {

        return defaultPreset;
    }

    public ScanPreset getPaPreset() {
        return paPreset;
    }

    public List<ScanPreset> getPresets() {
        List<ScanPreset> presets = new ArrayList<>();
        presets.add(defaultPreset);
        if (paPreset != null) {
            presets.add(paPreset);
        }
        return presets;
    }
}
