/*
 * Combined probe configuration for "SX-8CT " prefixes. It copies itself with both the outer and
 * the inner probe selections, and builds its view as a PaScanner that reuses the active
 * sub-probe's processing parts.
 */
package ultrasound;

public class ProbeSx8Config extends SwitchableProbe {

    public ProbeSx8Config() {
        super();
    }


    @Override
    public DeviceInfo copy(){


        // Rebuilding from the prefix recreates both sub-probes; the selections are then copied
        // onto them.
        SwitchableProbe probe = new ProbeSx8Config(this.prefix);

        probe.activeIndex = activeIndex;
        ((ProbeSx8Link)probe.probeA).selectProbe(((ProbeSx8Link)probeA).activeIndex);

        probe.selectProbe(activeIndex);

        return probe;
    }

    @Override
    public boolean isAvailable(){
        return true;
    }


    @Override
    public boolean isCombined() {
        return true;
    }


    @Override
    public ScanDevice createView(){

        PaScanner probe = new PaScanner();


        // The active sub-probe's view must be a BaseDevice; its reader, transform, modulator,
        // filter and level are reused by the PaScanner.
        BaseDevice baseProbe = (BaseDevice)activeProbe.createView();

        probe.frameReader = baseProbe.frameReader;
        probe.blockTransform = baseProbe.blockTransform;
        probe.modulator = baseProbe.modulator;
        probe.colorFlowFilter = baseProbe.colorFlowFilter;
        probe.setLevel(baseProbe.getLevel());
        probe.settings = this;
        // Depth starts at half of the active sub-probe's line count, for example 64 for 128 lines.
        probe.setDepth(activeProbe.imaging.lineCount/2);

        return probe;
    }


    public ProbeSx8Config(String prefix) {
        super(prefix);

        if(!prefix.startsWith("SX-8CT ")) return;

        setPrefix("WXP");

        int spacePos = this.prefix.indexOf(" ");
        // Example: with spacePos 6, "SX-8CT 1" gives "SX-8CTA 1".
        String targetPrefixA = prefix.substring(0, spacePos)+"A"+prefix.substring(spacePos);
        String targetPrefixB = prefix.substring(0, spacePos)+"B"+prefix.substring(spacePos);

        probeA = new ProbeSx8Link(targetPrefixA);
        probeB = new ProbeSxBLink(targetPrefixB);

        selectProbe(0);
    }



}
