/*
 * A BuildInPaProperty whose getValue2 always returns true; its constructor passes all four
 * arguments unchanged to the superclass.
 */
package app.probe;

import java.util.List;

import app.probe.Properties.BuildInPaProperty;

public class ActiveSequence extends BuildInPaProperty {

    public ActiveSequence(boolean enabled, boolean isNew, List<ScanPreset> beams, boolean active) {
        super(enabled, isNew, beams, active);
    }

    @Override
    public boolean getValue2() {
        return true;
    }

}
