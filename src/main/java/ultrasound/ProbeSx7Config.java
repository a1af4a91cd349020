/*
 * Builds two switchable sub-probes from an "SX-7T " prefix and reports itself always available.
 */
package ultrasound;

public class ProbeSx7Config extends SwitchableProbe {
    public ProbeSx7Config() {
        super();
    }

    @Override
    public boolean isAvailable(){
        return true;
    }

    public ProbeSx7Config(String prefix) {
        super(prefix);

        // Other prefixes stop here, leaving the probes as the parent constructor set them.
        if(!prefix.startsWith("SX-7T ")) return;

        setPrefix("WXP");


        int spacePos = this.prefix.indexOf(" ");
        // Example: with spacePos 5, "SX-7T 3" gives "SX-7TA 3" and "SX-7TB 3".
        String targetPrefixA = prefix.substring(0, spacePos)+"A"+prefix.substring(spacePos);
        String targetPrefixB = prefix.substring(0, spacePos)+"B"+prefix.substring(spacePos);

        probeA = new ProbeSx7ALink(targetPrefixA);
        probeB = new ProbeSx7BLink(targetPrefixB);

        selectProbe(0);
    }
}
