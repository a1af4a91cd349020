/*
 * Combines three consecutive frames, taken at a positive, zero and negative steering angle, into
 * one image. Both combining methods push onto one shared sliding window of the last three frames.
 * Once the window is full, the frames are sorted by the sign of their angle and passed to either a
 * ScanConverter or a SectorProcessor. Each constructor sets only one of the two, and which one is
 * non-null decides the path taken.
 */
package app.probe;

import java.util.ArrayList;
import java.util.List;

public class FrameProcessor {

    public SectorProcessor baseProcessor;
    public ScanConverter advancedProcessor;
    public List<Frame> frames = new ArrayList<>();

    public FrameProcessor(int imageH, int imageW, float teta, float beta, float minCoord1, float freq, float fs){
        // minCoord1 is taken in degrees and converted to radians here, so 90 becomes 90 / 180 * PI
        // ≈ 1.5708.
        baseProcessor = new SectorProcessor(imageH, imageW,  teta,  beta,  (float)(minCoord1/180.0f*Math.PI), freq,  fs);
    }

    public byte[] processFrame(byte[] input, float degree){
        // rotate is called on advancedProcessor, which only the nine-argument constructor assigns.
        byte[] bytes = advancedProcessor.rotate(input, degree);
        return bytes;
    }

    public byte[] combineFrames(byte[] input, float degree){
        byte [] res = null;

        Frame frame = new Frame();
        frame.payload = input;
        frame.phase = degree;
        frames.add(frame);

        // At most three frames are kept. The fourth push drops the oldest, and the first two
        // pushes return null without combining.
        if (frames.size() > 3)
            frames.remove(0);
        else if (frames.size() < 3)
            return null;

        // Frames are sorted by the sign of their steering angle
        byte[] left = null, right = null, center = null;

        for(Frame entry : frames){
            float phase = entry.phase;
            byte[] data = entry.payload;

            // A later frame with the same sign overwrites an earlier one. Angles 5, 3 and 0 leave
            // left null, so the method returns null.
            if (phase>0) right = data;
            else if (phase<0) left = data;
            else center = data;
        }

        if (left == null || right == null || center == null)
            return null;

        byte[] bytes;
        if (advancedProcessor != null)
            bytes = advancedProcessor.interpolate(right, center, left);
        else
            bytes = baseProcessor.combine( right,  center,  left);

        res = new byte[bytes.length];
        // The processor's output is copied into a fresh array, so the caller gets an array
        // separate from the one the processor returned.
        System.arraycopy(bytes, 0, res, 0, bytes.length);

        return res;
    }

    public byte[] combineFramesWithGain(byte[] input, float degree, boolean isCompound, boolean isSteer, float steerDegree, float maxShift) {
        // Without a ScanConverter, the gain and steer arguments are ignored. The frame is added by
        // combineFrames instead, so it is not pushed twice.
        if(advancedProcessor == null)
            return combineFrames(input, degree);

        Frame frame = new Frame();
        frame.payload = input;
        frame.phase = degree;
        frames.add(frame);

        if (frames.size() > 3)
            frames.remove(0);
        else if (frames.size() < 3)
            return null;

        byte[] left = null, right = null, center = null;

        for (Frame entry : frames) {
            float phase = entry.phase;
            byte[] data = entry.payload;

            if (phase > 0) right = data;
            else if (phase < 0) left = data;
            else center = data;
        }

        // Steer-only mode needs just the center frame, but only once the window holds three
        // frames. The mask is updated before blendMask reads it.
        if (!isCompound && isSteer && center != null) {
            advancedProcessor.updateSteerMask(steerDegree, (int) maxShift);
            return advancedProcessor.blendMask(center);
        }

        if (left == null || right == null || center == null)
            return null;

        if (isSteer) {
            byte[] bytes = advancedProcessor.interpolate(right, center, left);
            advancedProcessor.updateSteerMask(steerDegree, (int) maxShift);

            return advancedProcessor.blendMask(bytes);
        } else
            return advancedProcessor.interpolate(right, center, left);

    }

    public static class Frame{
        public float phase;
        public byte [] payload;
    }

    public FrameProcessor(int imageH, int imageW, float teta, float beta, float minCoord1, float freq, float fs, float sectorStartLineOne, boolean newLogic) {
        advancedProcessor = new ScanConverter(imageH, imageW,teta,beta, (float)(minCoord1/180.0f*Math.PI), freq,fs, sectorStartLineOne);
    }
}
