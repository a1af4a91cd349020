package ultrasound;

import java.util.HashMap;
import java.util.Map;

/**
 * Compounds frames taken at different steering angles: the latest frame at each angle is kept, and
 * a compounded frame is the per-pixel mean of them. The descriptor makes one
 * (DeviceInfo.getModulator) and the session holds it.
 */
public class Modulator {

    public Map<Integer, byte[]> frames = new HashMap<>();
    public int enhanceLevel;
    public boolean active;

    /** Keeps a frame taken at a steering angle for the frames compounded after it. */
    public void applyAngle(byte[] image, int angle, int level) {
        frames.put(angle, image.clone());
        enhanceLevel = level;
        active = true;
    }

    /**
     * Keeps image as the latest frame at steer and returns the per-pixel mean of the latest frames
     * at every angle, those of another size left out. With one angle seen, the image comes back as
     * it is.
     */
    public byte[] compound(byte[] image, int steer, int level) {
        frames.put(steer, image.clone());
        enhanceLevel = level;
        active = true;
        int[] sum = new int[image.length];
        int count = 0;
        for (byte[] frame : frames.values()) {
            if (frame.length != image.length) {
                continue;
            }
            for (int i = 0; i < frame.length; i++) {
                sum[i] += frame[i] & 255;
            }
            count++;
        }
        byte[] out = new byte[image.length];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) (sum[i] / count);
        }
        return out;
    }

    public boolean isActive() {
        return active;
    }

    public int getEnhanceLevel() {
        return enhanceLevel;
    }
}
