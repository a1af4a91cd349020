/*
 * Pairs two switchable sub-probes, built from an "SX-1X " prefix, and reports itself always
 * available and enabled.
 */
package ultrasound;

public class ProbeSx1Config extends SwitchableProbe {

    public ProbeSx1Config() {
        super();
    }

    @Override
    public boolean isAvailable(){
        return true;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    public ProbeSx1Config(String prefix) {
        super(prefix);

        // Any other prefix returns early, leaving probeA, probeB and the selection to the parent
        // constructor.
        if(!prefix.startsWith("SX-1X ")) return;

        setPrefix("WXP");

        int spacePos = this.prefix.indexOf(" ");
        // Inserts A or B at spacePos; with spacePos 5, "SX-1X 12" becomes "SX-1XA 12".
        String targetPrefixA = prefix.substring(0, spacePos)+"A"+prefix.substring(spacePos);
        String targetPrefixB = prefix.substring(0, spacePos)+"B"+prefix.substring(spacePos);

        probeA = new ProbeSx1ALink(targetPrefixA);
        probeB = new ProbeSx1BLink(targetPrefixB);

        selectProbe(0);

    }

}
