/*
 * Keeps a map of result modules collected from a SettingGroup, and hands out selected modules by
 * key. The map is filled only through create; it is rebuilt later in one of two ways. reconcile
 * recollects from the whole pipeline and copies state from the old modules onto the new ones.
 * refresh recollects for one index and copies nothing. Every method that touches the map or the
 * pipeline holds the lock on this object, and the nested synchronized calls work because Java
 * monitors are reentrant.
 */
package app.probe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SessionFactory {
    public SettingGroup pipeline;
    public Map<String, ResultNode> modules;
    public List<String> compoundNames;

    /**
     * Only compoundNames is set here; pipeline and modules stay null until create assigns them, so
     * the other methods need a factory obtained from create.
     */
    public SessionFactory() {
        compoundNames = new ArrayList<>();
        compoundNames.add(DeviceBase.ImageFeature.COMPOUND.toString());
    }

    public static SessionFactory create(SettingGroup settings) {
        SessionFactory factory = new SessionFactory();
        factory.pipeline = settings;
        factory.modules = new HashMap<>();
        factory.pipeline.collectSettings(factory.modules);
        return factory;
    }

    public ResultNode getModule(String key) {
        synchronized (this) {
            return modules.get(key);
        }
    }

    /**
     * Rebuilds the map for index before the lookup, so the result comes only from what
     * collectIndexed produced for that index; an absent key yields null.
     */
    public ResultNode getModuleRefreshed(String key, int index) {
        synchronized (this) {
            refresh(index);
            return modules.containsKey(key) ? modules.get(key) : null;
        }
    }

    /**
     * Reconciles before reading, so the returned modules carry state copied from the previous map;
     * keys with no entry or a null entry are left out of the result.
     */
    public Map<String, ResultNode> getModules(List<String> keys) {
        Map<String, ResultNode> result = new HashMap<>();
        synchronized (this) {
            reconcile();
            for (String key : keys) {
                ResultNode module = modules.get(key);
                if (module == null) {
                    continue;
                }
                result.put(key, module);
            }
        }
        return result;
    }

    /**
     * Works like getModules but refreshes by index instead of reconciling, so no earlier state is
     * carried over; absent keys and null entries are skipped.
     */
    public Map<String, DeviceBase> collectModules(String[] keys, int index) {
        Map<String, DeviceBase> result = new HashMap<>();
        synchronized (this) {
            refresh(index);
            for (String key : keys) {
                if (!modules.containsKey(key)) {
                    continue;
                }
                ResultNode module = modules.get(key);
                if (module == null) {
                    continue;
                }
                result.put(key, module);
            }
        }
        return result;
    }

    /**
     * Applies the listener under the same lock that reconcile and refresh hold while they collect
     * from the pipeline, so the two cannot interleave.
     */
    public void dispatch(ChangeListener listener) {
        synchronized (this) {
            pipeline.applyListener(listener);
        }
    }

    /**
     * The modules parameter shadows the field, so values come from the map passed in, for example
     * one returned by collectModules. No lock is taken, and keys missing from that map are
     * skipped.
     */
    public Map<String, Object> extractValues(String[] keys, Map<String, DeviceBase> modules) {
        Map<String, Object> result = new HashMap<>();
        for (String key : keys) {
            DeviceBase module = modules.get(key);
            if (module == null) continue;
            result.put(key, module.getValue());
        }
        return result;
    }

    public void reconcile() {
        synchronized (this) {
            Map<String, ResultNode> collected = new HashMap<>();
            pipeline.collectSettings(collected);
            // carry state of existing modules over to the freshly collected ones, except compound entries
            for (ResultNode existing : modules.values()) {
                // An existing module with no new counterpart under its label is dropped along with
                // the old map.
                DeviceBase incoming = collected.get(existing.getLabel());
                if (incoming == null) continue;
                // Skips the case where collecting handed back the very same instance, which would
                // otherwise copy a module onto itself.
                if (incoming == existing) continue;
                if (compoundNames.contains(existing.label)) continue;
                incoming.copyFrom(existing);
            }
            modules = collected;
        }
    }

    /**
     * Unlike reconcile, no state is copied: the map is replaced outright by what collectIndexed
     * returns for index.
     */
    public void refresh(int index) {
        synchronized (this) {
            HashMap<String, ResultNode> collected = new HashMap<>();
            pipeline.collectIndexed(collected, index);
            modules = collected;
        }
    }
}
