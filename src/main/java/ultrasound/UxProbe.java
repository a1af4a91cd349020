/*
 * Switchable probe that, for names starting with "UX-1C ", builds ProbeSx8Link and UxBackend
 * sub-probes named with an inserted A or B and selects the first. createView wraps the active
 * sub-probe's view in a PaScanner. copy rebuilds the probe, using the no-argument constructor when
 * name is null, and restores the selected indices.
 */
package ultrasound;

public class UxProbe extends SwitchableProbe {

    public UxProbe() {}

    @Override
    public DeviceInfo copy() {
        // A null name would make the string constructor fail on startsWith.
        SwitchableProbe copy = this.name == null ? new UxProbe() : new UxProbe(this.name);
        copy.activeIndex = this.activeIndex;
        // The sub-probe is a ProbeSx8Link only when the name starts with "UX-1C ", the case where
        // the constructor builds one.
        if (copy.probeA instanceof ProbeSx8Link && this.probeA instanceof ProbeSx8Link) {
            ProbeSx8Link copyA = (ProbeSx8Link) copy.probeA;
            copyA.selectProbe(((ProbeSx8Link) this.probeA).activeIndex);
            copyA.reset();
        }
        copy.selectProbe(this.activeIndex);
        return (DeviceInfo) copy;
    }

    public UxProbe(String str) {
        super(str);
        if (!str.startsWith("UX-1C ")) {
            return;
        }
        setPrefix("UXC");
        int spaceIndex = name.indexOf(" ");
        // E.g. with name equal to str, "UX-1C 2" gives "UX-1CA 2" and "UX-1CB 2".
        String a = str.substring(0, spaceIndex) + 'A' + str.substring(spaceIndex);
        String b = str.substring(0, spaceIndex) + 'B' + str.substring(spaceIndex);
        this.probeA = new ProbeSx8Link(a);
        this.probeB = new UxBackend(b);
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
        // With a gainLimit of 128 the starting depth is 64.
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
}
