package app.probe;

/**
 * FrameProcessor's compounding of three steered sector frames: PolarMap's blend, its cells built
 * from the line count, samples per line, start radius, span angle, steer angle (radians) and row
 * scale. PolarMap's geometry has no radial offset, so the last argument is not used.
 */
public class SectorProcessor extends PolarMap {

    public SectorProcessor(int lines, int samples, float radius, float spanAngle, float steerAngle, float rowScale, float radialOffset) {
        super(lines, samples, radius, spanAngle, steerAngle, rowScale);
    }

    public byte[] combine(byte[] right, byte[] center, byte[] left) {
        return blend(right, center, left);
    }
}
