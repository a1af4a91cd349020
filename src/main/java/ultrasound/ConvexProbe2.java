/*
 * A convex scan mode whose view is a GainProbe that reads frames reversed and smoothed, is sized
 * from imagingParams.lineCount and takes this object as its settings.
 */
package ultrasound;

/**
 * Convex probe
 *
 */
public class ConvexProbe2 extends ScanModeBase {
    /**
     * Constructor
     */
    public ConvexProbe2(String contour) {
        super(contour);
    }

    public ConvexProbe2() {
    }

    @Override
    public boolean isConvex() {
        return true;
    }

    @Override
    public ScanDevice createView() {
        ScanDevice d = new GainProbe();
        FrameReader reader = new FrameReader(imagingParams.lineCount, 0);
        reader.setReversed(true);
        reader.setSmoothed(true);
        d.frameReader = reader;
        d.settings = this;
        // Integer halving: 128 lines give depth 64, and 127 give 63.
        d.setDepth(imagingParams.lineCount / 2);
        return d;
    }

}
