/*
 * Switchable probe that, for names starting with "SX-8CX ", builds an A and a B sub-probe and
 * selects the first. createView wraps the active sub-probe's view in a PaScanner with its own
 * server client and copied processing stages.
 */
package ultrasound;

public class SxProbe extends SwitchableProbe {

    public SxProbe() {}

    public SxProbe(String str) {
        super(str);
        // Other names return here with no sub-probes assigned.
        if (!str.startsWith("SX-8CX ")) {
            return;
        }
        setPrefix("WXP");
        int spaceIndex = name.indexOf(" ");
        // The space is found in name but cuts str; with equal strings, "SX-8CX 1" becomes "SX-8CXA
        // 1".
        String a = str.substring(0, spaceIndex) + 'A' + str.substring(spaceIndex);
        String b = str.substring(0, spaceIndex) + 'B' + str.substring(spaceIndex);
        this.probeA = new SxCxSettings(a);
        this.probeB = new SxCxBackend(b);
        selectProbe(0);
    }

    @Override
    public ScanDevice createView() {
        PaScanner scanner = new PaScanner();
        if (isSupported()) {
            ServerClient client = new ServerClient(scanner);
            client.setBuffer(new FrameBuffer());
            scanner.setClient(client);
        }
        BaseDevice session = (BaseDevice) activeProbe.createView();
        scanner.frameReader = session.frameReader;
        scanner.blockTransform = session.blockTransform;
        scanner.modulator = session.modulator;
        scanner.colorFlowFilter = session.colorFlowFilter;
        scanner.setLevel(session.getLevel());
        scanner.settings = this;
        scanner.setDepth(activeProbe.imaging.gainLimit / 2);
        return scanner;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public boolean isCustom() {
        return true;
    }
}
