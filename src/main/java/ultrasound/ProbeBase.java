package ultrasound;

/**
 * Base probe
 *
 */
public class ProbeBase extends DeviceInfo
{
    /**
     * Constructor
     */
    public ProbeBase( String contour )
    {
        super( contour );
    }

    public ProbeBase()
    {
    }

    public byte lookupByte( int n )
    {
        byte[] bytes = new byte[] {
                0,
                (byte)1,
                (byte)3
        };
        // Indices outside 0..2 return 0 instead of throwing, so lookupByte(-1) and lookupByte(3)
        // both give 0.
        if ( n < 0 || n >= bytes.length ) {
            return 0;
        }
        return bytes[n];
    }

    /**
     * Time between two samples at depth step n: the step's decimation (scanParams.filters) over
     * the sampling rate (scanParams.sos). For example 9 / 40 MHz = 0.225 us, 512 samples of it
     * reaching the step's 90 mm.
     */
    public float getTiming( int n )
    {
        return scanParams.filters[n] / scanParams.sos;
    }

    public boolean isReady()
    {
        return false;
    }

    public int getLimit( int n, boolean z )
    {

        return 100;
    }

    @Override
    public ScanDevice createView()
    {
        TransmitController r = new TransmitController();
        r.settings = this;
        r.setDepth( imagingParams.elementCount / 2 );
        r.frameReader = getFrameReader();
        r.modulator = getModulator();
        r.blockTransform = getBlockTransform();
        r.colorFlowFilter = getColorFlowFilter();
        r.setLevel( getDefaultLevel() );
        return r;
    }
}
