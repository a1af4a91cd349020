/*
 * Keeps a map from identifier to ResultNode built from a SettingGroup and rebuilds that map before
 * every lookup. reload copies state from the old nodes onto the new ones, while reloadAt replaces
 * the map by position without copying anything. Every read and rebuild holds this object's
 * monitor, so a caller sees one complete map.
 */
package app.probe;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

//
// Registry for probe devices
//
public class PrinterRegistry extends ModuleLookup {
    public SettingGroup source;
    public Map<String, ResultNode> devices;

    /**
     * reload merges from the current map, so it needs the non-null map that create builds here
     * from the full settings after resetFlags.
     */
    public static PrinterRegistry create(SettingGroup source) {
        PrinterRegistry manager = new PrinterRegistry();
        manager.source = source;
        // Runs before the first collectSettings, so the map starts filled.
        source.resetFlags();
        manager.devices = new HashMap<>();
        manager.source.collectSettings(manager.devices);
        return manager;
    }

    public ResultNode getDeviceAt(String id, int position) {
        synchronized (this) {
            this.reloadAt(position);
            return this.devices.get(id);
        }
    }

    public void reloadAt(int position) {
        synchronized (this) {
            // Create a list of devices based on source object
            Map<String, ResultNode> devices = new HashMap<>();
            source.collectIndexed(devices, position);
            this.devices = devices;
        }
    }

    public void reload() {
        synchronized (this) {
            // Create a list of devices based on source object
            Map<String, ResultNode> devices = new HashMap<>();
            source.collectSettings(devices);
            // New nodes are matched by the old node's label used as a key; an old node with no
            // match, or the same object collected again, copies nothing.
            for (Map.Entry<String, ResultNode> entry: this.devices.entrySet()) {
                ResultNode old = entry.getValue();
                ResultNode target = devices.get(old.label);
                // Copy device state to new created device
                if (target != null && target != old) {
                    target.copyFrom(old);
                }
            }
            this.devices = devices;
        }
    }

    @Override
    public DeviceBase findModule(String id) {
        synchronized (this) {
            this.reload();
            return this.devices.get(id);
        }
    }

    public Map<String, ResultNode> getDevices(List<String> addresses) {
        Map<String, ResultNode> map = new HashMap<>();
        synchronized (this) {
            this.reload();
            // Identifiers with no device are left out, so the result can be smaller than the
            // input; the map is built for this call, though its nodes are the registry's own.
            for (String addr: addresses) {
                ResultNode device = this.devices.get(addr);
                if (device != null) {
                    map.put(addr, device);
                }
            }
        }
        return map;
    }

    public Map<String, ResultNode> getDevicesAt(List<String> addresses, int position) {
        Map<String, ResultNode> map = new HashMap<>();
        synchronized (this) {
            this.reloadAt(position);
            for (String each: addresses) {
                ResultNode result = this.devices.get(each);
                if (result != null) {
                    map.put(each, result);
                }
            }
        }
        return map;
    }
}
