package ultrasound;

/**
 * Descriptor of a probe with colour, power and PW: what it can do, its gain tables and palettes, and
 * the colour box (Bc) and PW gate (Bd) last set, which its ColorParams session sends again when the
 * link comes up.
 */
public class CameraState extends ProbeSettings {

    public static class Capabilities {
        public boolean colorSupported;
        public boolean dopplerSupported;
        public boolean steerSupported;
        public int wallFilter;
        /** PRF per zoom level. */
        public int[] prfValues = new int[4];
        public int focusCount;
        /** Focus positions in samples. */
        public float[] focusPositions = new float[16];
    }

    public static class ImageSettings {
        public double[] gains;
        public double[] harmonicGains;
        public int[][] palettes = new int[1][];
    }

    public Capabilities capabilities = new Capabilities();
    public ImageSettings imageSettings = new ImageSettings();

    public int bcStartPoint, bcVolume, bcLineStart, bcLineEnd, bcGain, bcSteer, bcGainStart;
    public int bdStartPoint, bdVolume, bdLinePos, bdSteer, bdGain, bdAngle, bdDynamicRange, bdFocusPos;

    public CameraState(String name) {
        super(name);
    }

    /**
     * The colour session: line packets with 32 extra rows in the Doppler modes.
     */
    @Override
    public ScanDevice createView() {
        ColorParams session = new ColorParams();
        session.settings = this;
        session.device = this;
        session.setDepth(imaging.lineCount / 2);
        return session;
    }

    public boolean supportsSteer() {
        return capabilities.steerSupported;
    }

    /**
     * B rows arrive in line order; the frame is used as it is.
     */
    public byte[] decode(byte[] frame) {
        return frame;
    }

    public int getFocusPosition(int index) {
        if (index < 0 || index >= capabilities.focusCount) {
            return 0;
        }
        return (int)capabilities.focusPositions[index];
    }

    public int getBcStartPoint() { return bcStartPoint; }
    public void setBcStartPoint(int value) { bcStartPoint = value; }
    public int getBcVolume() { return bcVolume; }
    public void setBcVolume(int value) { bcVolume = value; }
    public int getBcLineStart() { return bcLineStart; }
    public void setBcLineStart(int value) { bcLineStart = value; }
    public int getBcLineEnd() { return bcLineEnd; }
    public void setBcLineEnd(int value) { bcLineEnd = value; }
    public int getBcGain() { return bcGain; }
    public void setBcGain(int value) { bcGain = value; }
    public int getBcSteer() { return bcSteer; }
    public void setBcSteer(int value) { bcSteer = value; }
    public int getBcGainStart() { return bcGainStart; }
    public void setBcGainStart(int value) { bcGainStart = value; }

    public int getBdStartPoint() { return bdStartPoint; }
    public void setBdStartPoint(int value) { bdStartPoint = value; }
    public int getBdVolume() { return bdVolume; }
    public void setBdVolume(int value) { bdVolume = value; }
    public int getBdLinePos() { return bdLinePos; }
    public void setBdLinePos(int value) { bdLinePos = value; }
    public int getBdSteer() { return bdSteer; }
    public void setBdSteer(int value) { bdSteer = value; }
    public int getBdGain() { return bdGain; }
    public void setBdGain(int value) { bdGain = value; }
    public int getBdAngle() { return bdAngle; }
    public void setBdAngle(int value) { bdAngle = value; }
    public int getBdDynamicRange() { return bdDynamicRange; }
    public void setBdDynamicRange(int value) { bdDynamicRange = value; }
    public int getBdFocusPos() { return bdFocusPos; }
    public void setBdFocusPos(int value) { bdFocusPos = value; }
}
