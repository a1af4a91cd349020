package settings;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.probe.DefaultSensor;
import app.probe.DeviceBase;
import app.probe.PrinterManager;
import app.probe.Probe;
import app.probe.ProbeSession;
import app.probe.Properties;
import app.probe.ResultNode;
import app.probe.ScanPreset;
import ultrasound.DeviceHub;
import ultrasound.ProbeSettings;

/**
 * The app's key/value settings, kept in one private SharedPreferences file, with the exam type
 * chosen for each probe and the exam presets of each probe model.
 * <p>
 * The exam type is stored under the probe's name (the key AppConfig.getPrefKey gives), so
 * getString of that name reads it back. The presets are those the probe's descriptor carries
 * (ProbeSettings.presets, {"exam":{"gain":..,"zoom":..},...}); a probe is known by the model part
 * of its name, the text before the first space, so "SL-3 0001" and "SL-3" name the same presets.
 * A connected probe of the app.probe stack has the presets of its current transducer instead.
 * init must run first; getInstance(null) then returns the same store.
 */
public class SettingsStore {
    public static SettingsStore instance;
    public SharedPreferences prefs;

    public SettingsStore(Context context) {
        prefs = context.getSharedPreferences("settings_store", Context.MODE_PRIVATE);
    }

    public static synchronized void init(Context context) {
        instance = new SettingsStore(context.getApplicationContext());
    }

    /** A null context returns the current store, which is null before init. */
    public static synchronized SettingsStore getInstance(Context context) {
        if (instance == null && context != null) {
            init(context);
        }
        return instance;
    }

    /** The stored value, or null when none was stored. */
    public String getString(String key) {
        return prefs.getString(key, null);
    }

    public void putString(String key, String value) {
        prefs.edit().putString(key, value).commit();
    }

    /** Forgets every stored setting, the chosen exam types included. */
    public void reset() {
        prefs.edit().clear().commit();
    }

    /** The exam type last chosen for this probe, or null. */
    public String getExamType(String model) {
        return getString(model);
    }

    public void setExamType(String model, String examType) {
        putString(model, examType);
    }

    /**
     * The presets of a probe model: those of the connected probe's descriptor when it is of this
     * model, else those of the connected app.probe device's transducer, else none (null).
     */
    public JSONObject getPresets(String name) {
        DeviceHub hub = DeviceHub.getInstance(null);
        ProbeSettings device = hub == null ? null : hub.getDevice();
        if (name == null || device == null || !modelOf(name).equals(modelOf(device.name))) {
            return name == null ? null : getTransducerPresets(name);
        }
        return device.presets;
    }

    /**
     * The presets of the connected app.probe device's current transducer when the device is of
     * this model, else null: each under its kind ("DEFAULT", "BUILD_IN_PA"), with the gain and
     * zoom its settings hold and whether it is the transducer's PA preset
     * ({"gain":..,"zoom":..,"build_in_pa":..}).
     */
    public JSONObject getTransducerPresets(String name) {
        PrinterManager manager = PrinterManager.instance;
        DefaultSensor sensor = manager == null ? null : manager.getConnectionState();
        Probe transducer = sensor instanceof ProbeSession ? ((ProbeSession) sensor).getCurrentBeam() : null;
        if (transducer == null || !modelOf(name).equals(modelOf(((ProbeSession) sensor).getProbe().getName()))) {
            return null;
        }
        JSONObject presets = new JSONObject();
        try {
            for (ScanPreset preset : transducer.getPresets()) {
                boolean pa = preset == transducer.getPaPreset();
                JSONObject values = new JSONObject().put("build_in_pa", pa);
                ResultNode gain = preset.chain.settings.get(DeviceBase.SystemItem.GAIN.toString());
                if (gain instanceof Properties.GainProperty) {
                    values.put("gain", ((Properties.GainProperty) gain).getCount());
                }
                ResultNode zoom = preset.chain.settings.get(DeviceBase.SystemItem.ZOOM.toString());
                if (zoom instanceof Properties.ZoomProperty) {
                    values.put("zoom", ((Properties.ZoomProperty) zoom).size());
                }
                presets.put((pa ? ScanPreset.Preset.BUILD_IN_PA : ScanPreset.Preset.DEFAULT).name(), values);
            }
        } catch (JSONException e) {
            return null;
        }
        return presets;
    }

    /** The exam types the probe has presets for, in the descriptor's order; null when none. */
    public List<String> getPresetNames(String name) {
        JSONObject presets = getPresets(name);
        if (presets == null || presets.length() == 0) {
            return null;
        }
        List<String> names = new ArrayList<>();
        for (Iterator<String> keys = presets.keys(); keys.hasNext(); ) {
            names.add(keys.next());
        }
        return names;
    }

    /**
     * The exam type to show for the probe: the one chosen last if the probe has a preset for it,
     * else its first preset; null when the probe has none.
     */
    public String getCurrentPreset(String name) {
        List<String> names = getPresetNames(name);
        if (names == null) {
            return null;
        }
        String chosen = getExamType(name);
        return names.contains(chosen) ? chosen : names.get(0);
    }

    public String getDefaultPreset(String name) {
        return getCurrentPreset(name);
    }

    /** As getCurrentPreset, but "" when the probe has no presets. */
    public String getDeviceType(String name) {
        String preset = getCurrentPreset(name);
        return preset == null ? "" : preset;
    }

    /** The preset of one exam type, or null. */
    public JSONObject getPreset(String name, String examType) {
        JSONObject presets = getPresets(name);
        return presets == null || examType == null ? null : presets.optJSONObject(examType);
    }

    public JSONObject getConfig(String name, String examType) {
        return getPreset(name, examType);
    }

    public JSONObject loadPreset(String name, String examType) {
        return getPreset(name, examType);
    }

    public JSONObject getPresetJson(String name, String examType) {
        return getPreset(name, examType);
    }

    /** "SL-3 0001" gives "SL-3"; a name without a space is its own model. */
    public static String modelOf(String name) {
        int space = name.indexOf(' ');
        return space > 0 ? name.substring(0, space) : name;
    }

    /**
     * The logger the app hands the ultrasound stack (CameraDevice) when it starts watching for a
     * probe.
     */
    public static class Logger {
    }
}
