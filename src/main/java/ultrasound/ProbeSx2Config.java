/*
 * Builds two switchable sub-probes from an "SX-2C " prefix and reports itself always available.
 */
package ultrasound;

public class ProbeSx2Config extends SwitchableProbe {

    public ProbeSx2Config() {
        super();
    }

    @Override
    public boolean isAvailable(){
        return true;
    }

    public ProbeSx2Config(String prefix) {
        super(prefix);

        // Other prefixes stop here, leaving the probes as the parent constructor set them.
        if(!prefix.startsWith("SX-2C ")) return;

        setPrefix("WXP");

        int spacePos = this.prefix.indexOf(" ");
        // Example: with spacePos 5, "SX-2C 3" gives "SX-2CA 3" and "SX-2CB 3".
        String targetPrefixA = prefix.substring(0, spacePos)+"A"+prefix.substring(spacePos);
        String targetPrefixB = prefix.substring(0, spacePos)+"B"+prefix.substring(spacePos);

        probeA = new ProbeSx2ALink(targetPrefixA);
        probeB = new ProbeSx2BLink(targetPrefixB);

        selectProbe(0);
    }
}
