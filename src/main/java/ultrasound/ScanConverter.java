package ultrasound;

/**
 * Geometry of a convex scan: for each line its angle, and for each depth step the distance covered
 * by one sample, from the time between samples at that depth.
 */
public class ScanConverter {

    public static final float SOUND_SPEED = 1540.0f;

    public int lineCount;
    public int sampleCount;
    public double radius;
    public double angleSpan;
    public double tilt;
    public double[] lineAngles;
    public double[] sampleSpacing;

    public ScanConverter() {
    }

    /**
     * Lines are spread evenly over angleSpan (radians) around the centre, turned by tilt; a sample
     * at depth step d lies deltaT[d] * c / 2 further out than the one before it, from radius.
     */
    public void configure(int lineCount, int sampleCount, double radius, double angleSpan, double tilt, float[] deltaT) {
        this.lineCount = lineCount;
        this.sampleCount = sampleCount;
        this.radius = radius;
        this.angleSpan = angleSpan;
        this.tilt = tilt;
        lineAngles = new double[lineCount];
        for (int i = 0; i < lineCount; i++) {
            double t = lineCount > 1 ? (double) i / (lineCount - 1) : 0.5;
            lineAngles[i] = tilt + angleSpan * (t - 0.5);
        }
        sampleSpacing = new double[deltaT.length];
        for (int d = 0; d < deltaT.length; d++) {
            sampleSpacing[d] = deltaT[d] * SOUND_SPEED / 2.0;
        }
    }
}
