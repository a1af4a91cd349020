/*
 * Names a scan preset and holds its setting chain along with the frame processor attached after
 * building; the nested Preset enum supplies the labels used in preset names.
 */
package app.probe;

/**
 * @see SettingGroup
 */
public class ScanPreset extends NamedItem {
    public enum Preset {
	DEFAULT("default"),	
	BUILD_IN_PA("build_in_pa");

	public String label;

	Preset(String label) {
	    this.label = label;
	}

	@Override
	public String toString() {
	    return this.label;
	}

	/**
	 * Returns a new array on every call, in declaration order.
	 */
	public static Preset[] allPresets() {
	    return new Preset[] {DEFAULT, BUILD_IN_PA};
	}
    }
    
    public SettingGroup chain;
    public String name;

    public BaseProcessor pipeline;

    public ScanPreset(String name, SettingGroup chain) {
	this.name = name;
	this.chain = chain;
    }

    @Override
    public String getName() {
	return this.name;
    }
}
