/*
 * A two-probe switchable device. Only names starting with "SX-4C " get sub-probes: a Channel as A
 * and a SettingsB as B, named by inserting A or B at the first space, with probe 0 selected.
 */
package ultrasound;

public class SxCProbe extends SwitchableProbe
{
    public SxCProbe()
    {
    }

    /**
     * Constructor
     */
    public SxCProbe( String contour )
    {
        super( contour );
        if (!contour.startsWith( "SX-4C " ) ) {
            return;
        }

        setPrefix( "WXP" );
        int n = this.name.indexOf(" ");
        String s1 = contour.substring(0, n) + "A" + contour.substring(n);
        String s2 = contour.substring(0, n) + "B" + contour.substring(n);

        probeA = new Channel(s1);
        probeB = new SettingsB(s2);
        selectProbe(0);
    }

    @Override
    public boolean isMultiProbe()
    {
        return true;
    }
}
