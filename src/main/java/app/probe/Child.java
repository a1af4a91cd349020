package app.probe;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A setting node's child: setting groups bound under keys (a transducer slot, a preset kind, an
 * imaging mode). The node it is added to attaches itself; the group in use is the one under the
 * current key: the first bound, then the node's value when it changes to a key bound here.

 */
public class Child {
    public ResultNode parent;
    public String label;
    public Map<String, SettingGroup> bound = new LinkedHashMap<>();
    public String current;

    public void attach(ResultNode parent, String label) {
        this.parent = parent;
        this.label = label;
    }

    public void bind(SettingGroup group, String key) {
        bound.put(key, group);
        if (current == null) {
            current = key;
        }
    }

    public List<SettingGroup> groups() {
        return new ArrayList<>(bound.values());
    }

    public SettingGroup group() {
        return current == null ? null : bound.get(current);
    }

    /** The group bound under key; a child bound under one key only answers with that group. */
    public SettingGroup select(String key) {
        SettingGroup group = bound.get(key);
        return group != null ? group : group();
    }

    /** Called when the node's value changes: the group bound under that value is then in use. */
    public void refresh() {
        Object value = parent == null ? null : parent.getValue();
        if (value != null && bound.containsKey(value.toString())) {
            current = value.toString();
        }
    }

}
