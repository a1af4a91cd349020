package app.probe;

/**
 * Combines a device's steered frames into one; the frame id picks the channel. A single filter is
 * also a pipeline's compounder, the same for every mode.
 */
public interface ByteFilter extends Compounder {
    byte[] process(byte[] frame, float angle, int frameId, String name);

    byte[] processWithOptions(byte[] frame, float angle, int frameId, String name,
                              boolean compound, boolean steer, float steerDegree, float maxShift);

    @Override
    default byte[] apply(byte[] frame, float steer, int zoom, String mode, boolean compound, boolean biopsy,
                         float needleOffset, float needleLimit) {
        return processWithOptions(frame, steer, zoom, mode, compound, biopsy, needleOffset, needleLimit);
    }
}
