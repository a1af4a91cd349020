package app.probe;

/**
 * Compounds a B frame for its imaging mode: the steered frames of compound imaging are combined,
 * and the biopsy needle is enhanced along its angle.
 */
public interface Compounder {
    byte[] apply(byte[] frame, float steer, int zoom, String mode, boolean compound, boolean biopsy,
                 float needleOffset, float needleLimit);
}
