package app.probe;

import java.util.ArrayList;
import java.util.List;

/**
 * The image-unit checker of a device of several image units: its units, by index into its probes,
 * and those checked for imaging (all of them at first). While visible it is the sink the probe's
 * report of checked units goes to.
 */
public class ImageUnitParam extends ResultNode implements UnitSink {
    public List<Probe> probes;
    public List<Integer> units;
    public List<Integer> checked;

    public ImageUnitParam(boolean active, boolean visible, List<Probe> probes, List<Integer> units) {
        label = DeviceBase.SystemItem.IMAGEUNITCHECKER.toString();
        this.active = active;
        this.visible = visible;
        this.probes = probes;
        this.units = units;
        this.checked = new ArrayList<>(units);
        // As its siblings, an active node starts out to be sent.
        dirty = active;
    }

    /** The units checked for imaging. */
    public List<Integer> getUnitCounts() {
        return checked;
    }

    /** All the device's units. */
    public List<Integer> getUnitIndices() {
        return units;
    }

    public boolean isEnabledAt(int unit) {
        return checked.contains(unit);
    }

    public UnitSink getUnitSink() {
        return visible ? this : null;
    }

    /** The units the probe reports checked. */
    @Override
    public void setActiveUnits(List<Integer> used) {
        if (!checked.equals(used)) {
            checked = new ArrayList<>(used);
            if (layout != null) {
                layout.onChanged(this);
            }
        }
    }
}
