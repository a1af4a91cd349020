/*
 * Builds a two-channel device whose settings hold a separate configuration per channel, switched
 * by index, and whose scanner view borrows the active channel's processing components. Only names
 * with the "UX-8P " prefix get channel configurations.
 */
package ultrasound;

public class DualChannelDevice extends SwitchableProbe {
  public DualChannelDevice() {
    super();
  }
  public DualChannelDevice(String name) {
    super(name);
    if (!name.startsWith("UX-8P ")) return;

    setPrefix("UXC");
    int spacePos = this.name.indexOf(" ");
    // The channel letter goes before the first space of this.name, so "UX-8P 12" gives "UX-8PA
    // 12".
    String nameA = name.substring(0, spacePos) + "A" + name.substring(spacePos);
    String nameB = name.substring(0, spacePos) + "B" + name.substring(spacePos);
    probeA = new ChannelAConfig(nameA);
    probeB = new ChannelBConfig(nameB);
    selectProbe(0);
  }

  @Override
  public boolean supportsSplitView() {
    return true;
  }

  @Override
  public boolean supportsFrameRate() {
    return true;
  }

  @Override
  public DeviceInfo copy() {
    DualChannelDevice copy = new DualChannelDevice(name);
    // The copy is rebuilt from the name, then takes the selected channel and channel A's own
    // selection, so both levels of choice match.
    copy.activeIndex = activeIndex;
    ((ChannelAConfig)copy.probeA).selectProbe(((ChannelAConfig)probeA).activeIndex);
    copy.selectProbe(activeIndex);
    return copy;
  }

  @Override
  public ScanDevice createView() {
    PaScanner handler = new PaScanner();
    BaseDevice sub = (BaseDevice)activeProbe.createView();
    handler.frameReader = sub.frameReader;
    handler.blockTransform = sub.blockTransform;
    handler.modulator = sub.modulator;
    handler.colorFlowFilter = sub.colorFlowFilter;
    handler.setLevel(sub.getLevel());
    handler.settings = this;
    // A 256-pixel width gives a starting depth of 128.
    handler.setDepth(activeProbe.imaging.widthPx / 2);
    return handler;
  }
}
