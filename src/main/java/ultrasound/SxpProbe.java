/*
 * Switchable probe that always builds SxSettings and ProbeSxBLink sub-probes, named by inserting A
 * or B before the first space, and selects the first. createView wraps the active sub-probe's view
 * in a PaScanner without a server client.
 */
package ultrasound;

public class SxpProbe extends SwitchableProbe {

    public SxpProbe() {}

    public SxpProbe(String str) {
        super(str);
        setPrefix("SXP");
        int spaceIndex = name.indexOf(" ");
        String a = str.substring(0, spaceIndex) + 'A' + str.substring(spaceIndex);
        String b = str.substring(0, spaceIndex) + 'B' + str.substring(spaceIndex);
        this.probeA = new SxSettings(a);
        this.probeB = new ProbeSxBLink(b);
        selectProbe(0);
    }

    @Override
    public ScanDevice createView() {
        PaScanner scanner = new PaScanner();
        BaseDevice session = (BaseDevice) activeProbe.createView();
        scanner.frameReader = session.frameReader;
        scanner.blockTransform = session.blockTransform;
        scanner.modulator = session.modulator;
        scanner.colorFlowFilter = session.colorFlowFilter;
        scanner.setLevel(session.getLevel());
        scanner.settings = this;
        // Depth starts at half the active sub-probe's gainLimit.
        scanner.setDepth(activeProbe.imaging.gainLimit / 2);
        return scanner;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public boolean isCustom() {
        return true;
    }

    @Override
    public DeviceInfo copy() {
        SwitchableProbe copy = new SxpProbe(this.name);
        copy.activeIndex = this.activeIndex;
        SxSettings copyA = (SxSettings) copy.probeA;
        // The constructor selects index 0, so sub-probe A's index is copied across before the
        // outer selection is restored.
        copyA.selectProbe(((SxSettings) this.probeA).activeIndex);
        copy.selectProbe(this.activeIndex);
        return (DeviceInfo) copy;
    }
}
