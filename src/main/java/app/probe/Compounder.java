package app.probe;

/**
 * Compounds a B frame for its imaging mode: the steered frames of compound imaging are combined,
 * and the biopsy needle is enhanced along its angle.
 */
public interface Compounder {
    byte[] apply(byte[] frame, float steer, int zoom, String mode, boolean compound, boolean biopsy,
                 float needleOffset, float needleLimit);

    /** A compound frame of the mode at a steer angle: compounding on, no biopsy enhancement. */
    default byte[] buildFrame(byte[] frame, float steer, int zoom, String mode) {
        return apply(frame, steer, zoom, mode, true, false, 0, 0);
    }
}
