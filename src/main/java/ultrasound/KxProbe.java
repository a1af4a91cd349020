/*
 * A two-probe switchable device that supports PA. Only names starting with "KX-1CT " get
 * sub-probes, and its view is a PaScanner built from the active sub-probe's pipeline.
 */
package ultrasound;

public class KxProbe extends SwitchableProbe
{
    public KxProbe()
    {
    }

    /**
     * Constructor
     */
    public KxProbe( String contour )
    {
        super( contour );
        if ( !contour.startsWith( "KX-1CT " ) ) {
            return;
        }

        setPrefix( "KXA" );
        // Sub-probe names insert A or B at the first space of name; for example, index 6 gives
        // "KX-1CTA ...".
        int n = this.name.indexOf(" ");
        String s1 = contour.substring(0, n) + "A" + contour.substring(n);
        String s2 = contour.substring(0, n) + "B" + contour.substring(n);
        probeA = new ProbeSx8Link(s1);
        probeB = new KxProbeB(s2);
        selectProbe(0);
    }

    @Override
    public boolean isPaSupported()
    {
        return true;
    }

    @Override
    public boolean isMultiProbe()
    {
        return true;
    }

    @Override
    public DeviceInfo copy()
    {
        // The copy rebuilds its sub-probes from name, then mirrors probeA's own selection before
        // it selects activeIndex.
        SwitchableProbe k = new KxProbe( name );
        k.activeIndex = activeIndex;
        ProbeSx8Link link = (ProbeSx8Link) k.probeA;
        link.selectProbe( ((ProbeSx8Link) probeA).activeIndex );
        link.getFrameReader();
        k.selectProbe( activeIndex );
        return k;
    }

    @Override
    public ScanDevice createView()
    {
        PaScanner k = new PaScanner();
        // The active sub-probe's view must be a TransmitController.
        TransmitController r = (TransmitController) activeProbe.createView();
        k.frameReader = r.frameReader;
        k.blockTransform = r.blockTransform;
        k.modulator = r.modulator;
        k.colorFlowFilter = r.colorFlowFilter;
        k.setLevel( r.getLevel() );
        k.settings = this;
        // For example, 128 elements give depth 64.
        k.setDepth( activeProbe.imagingParams.elementCount / 2 );
        return k;
    }
}
