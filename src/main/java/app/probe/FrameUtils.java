package app.probe;

/** Frame helpers of FrameProcessor2. */
public class FrameUtils {
    /** A copy of a frame, so that encoding the copy leaves the frame as it is; null stays null. */
    public static byte[] copy(byte[] frame) {
        return frame == null ? null : frame.clone();
    }
}
