/*
 * Holds a labelled setting node with state flags and a list of child settings. getNext exposes the
 * node only while it is active and not disabled, and getOptions gathers setting keys from each
 * child's group. reset and release set and clear the dirty flag that flag reports.
 */
package app.probe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ResultNode extends DeviceBase implements ProbeListener {
    public boolean active;
    public boolean selected;
    public boolean disabled;
    public String label;
    public ChangeListener layout;
    public List<Child> children = new ArrayList<>();
    public int priority;
    public boolean expanded;
    public int depth;
    public boolean visible;
    public boolean dirty;

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public DeviceBase getNext() {
        // Returns null when the node is disabled or inactive, so callers must check the result
        // before using it.
        if (this.disabled || !this.active) {
            return null;
        }
        return this;
    }

    @Override
    public List<String> getOptions() {
        List<String> arrayList = new ArrayList<>();
        for (Child child : this.children) {
            SettingGroup group = child.group();
            if (group == null) {
                continue;
            }
            // A new map is made for each child; keys from different children are appended as they
            // come, so the list can hold duplicates.
            Map<String, ResultNode> settings = new HashMap<>();
            group.collectSettings(settings);
            arrayList.addAll(settings.keySet());
        }
        return arrayList;
    }

    @Override
    public void reset() {
        this.dirty = true;
    }

    public void notifyChildren() {
        List<Child> list = this.children;
        if (list != null) {
            Iterator<Child> it = list.iterator();
            while (it.hasNext()) {
                it.next().refresh();
            }
        }
    }

    public boolean getSelected() {
        return this.selected;
    }

    public void addChild(Child child) {
        // contains uses equals, so an equal child is neither added again nor re-attached.
        if (this.children.contains(child)) {
            return;
        }
        this.children.add(child);
        // The child is attached only after it is added, with this node and its current label.
        child.attach(this, getLabel());
    }

    public void setLayout(ChangeListener changeListener) {
        this.layout = changeListener;
    }

    public void setDisabled(boolean z) {
        this.disabled = z;
    }

    public boolean getDisabled() {
        return this.disabled;
    }

    @Override
    public boolean flag() {
        return this.dirty;
    }

    public void setEnabled2(boolean z) {
        this.selected = z;
    }

    @Override
    public void release() {
        this.dirty = false;
    }
}
