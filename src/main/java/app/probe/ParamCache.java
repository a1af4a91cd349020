package app.probe;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the nodes last collected from a setting group. Each lookup collects
 * the nodes again, copies the state of the previous nodes into nodes that
 * were replaced and returns the requested one.
 */
public class ParamCache extends ModuleLookup {

    public SettingGroup source;
    public Map<String, ResultNode> entries;

    public static ParamCache fromSource(SettingGroup source) {
        ParamCache cache = new ParamCache();
        cache.source = source;
        // Flags are reset once, here, before the first collection.
        cache.source.resetFlags();
        HashMap map = new HashMap<String, ResultNode>();
        cache.entries = map;
        cache.source.collectSettings(cache.entries);
        return cache;
    }

    @Override
    public DeviceBase findModule(String moduleName) {
        Map newEntries = new HashMap<String, ResultNode>();
        source.collectSettings(newEntries);
        // When a label now maps to a different node, the cached node's state is copied into it.
        // Entries are replaced on every call, even when moduleName is absent and null is returned.
        for (ResultNode cached : entries.values()) {
            DeviceBase live = (DeviceBase) newEntries.get(cached.getLabel());
            if (live != null && live != cached) {
                live.copyFrom(cached);
            }
        }
        entries = newEntries;
        return (DeviceBase) newEntries.get(moduleName);
    }
}
