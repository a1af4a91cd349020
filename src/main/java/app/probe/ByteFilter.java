package app.probe;

/** Combines a device's steered frames into one; the frame id picks the channel. */
public interface ByteFilter {
    byte[] process(byte[] frame, float angle, int frameId, String name);

    byte[] processWithOptions(byte[] frame, float angle, int frameId, String name,
                              boolean compound, boolean steer, float steerDegree, float maxShift);
}
