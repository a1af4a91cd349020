package app.probe;

import java.util.List;

/**
 * The image-unit checker of a device of several image units: the units checked for imaging, by
 * index into its probes.
 */
public class ImageUnitParam extends ResultNode {
    public List<Probe> probes;
    public List<Integer> units;

    public ImageUnitParam(boolean active, boolean visible, List<Probe> probes, List<Integer> units) {
        label = DeviceBase.SystemItem.IMAGEUNITCHECKER.toString();
        this.active = active;
        this.visible = visible;
        this.probes = probes;
        this.units = units;
    }

    public List<Integer> getUnitCounts() {
        return units;
    }
}
