/*
 * A two-probe switchable device. Only names starting with "SX-1CS " get sub-probes: an SxSProbeA
 * and an SxSProbeB, named by inserting A or B at the first space, with probe 0 selected.
 */
package ultrasound;

public class SxSProbe extends SwitchableProbe
{
    public SxSProbe()
    {
    }

    /**
     * Constructor
     */
    public SxSProbe( String contour )
    {
        super( contour );
        if ( !contour.startsWith( "SX-1CS " ) ) {
            return;
        }

        setPrefix( "WXP" );
        int n = this.name.indexOf(" ");
        String s1 = contour.substring(0, n) + "A" + contour.substring(n);
        String s2 = contour.substring(0, n) + "B" + contour.substring(n);

        probeA = new SxSProbeA(s1);
        probeB = new SxSProbeB(s2);
        selectProbe(0);
    }

    @Override
    public boolean isMultiProbe()
    {
        return true;
    }
}
