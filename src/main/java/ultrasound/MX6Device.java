/*
 * Dual-channel probe that builds two channel settings objects from one name and starts on the
 * first channel. Asked for a view, it wraps the active channel's frame reader, transform,
 * modulator, color filter and level in a PaScanner whose settings point back at this object.
 */
package ultrasound;

public class MX6Device extends SwitchableProbe {
	
	public MX6Device() {}
	
	@Override
	public DeviceInfo copy() {
		// The clone gets the active index and the first channel's sub-selection before selectProbe
		// runs, so it shows the same channel and mode as this one.
		SwitchableProbe info = new MX6Device(prefix);
		info.activeIndex = activeIndex;
		((SettingsD) info.probeA).selectProbe(((SettingsD) probeA).activeIndex);
		info.selectProbe(activeIndex);
		return info;
	}
	
	public MX6Device(String name) {
		super(name);
		setPrefix("MX6");

		int pos = prefix.indexOf(" ");
		String nameA = name.substring(0, pos) + "A" + name.substring(pos);
		String nameB = name.substring(0, pos) + "B" + name.substring(pos);

		probeA = new SettingsD(nameA);
		probeB = new ChannelBConfig(nameB);

		selectProbe(0);
	}

	@Override
	public boolean supportsColor() {
		return true;
	}

    @Override
    public boolean isDualChannel() {
        return true;
    }

    @Override
	public ScanDevice createView() {
		PaScanner mx6 = new PaScanner();
		BaseDevice other = (BaseDevice)activeProbe.createView();
		mx6.frameReader = other.frameReader;
		mx6.blockTransform = other.blockTransform;
		mx6.modulator = other.modulator;
		mx6.colorFlowFilter = other.colorFlowFilter;
		mx6.setLevel(other.getLevel());
		mx6.settings = this;
		// The initial depth is half the active channel's line count.
		mx6.setDepth(activeProbe.imaging.lineCount / 2);
		return mx6;
	}
}
