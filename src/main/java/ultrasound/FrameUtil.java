package ultrasound;

/**
 * Line packets of the colour probes: 128 B rows, then 32 rows of colour or PW data while a Doppler
 * mode runs. parse gives 2 for a B frame alone and 3 for a frame with its extra rows.
 */
public class FrameUtil {
    public static final int FRAME_ROWS = 128;
    public static final int EXTRA_ROWS = 32;

    public static FrameReader reader = new FrameReader(FRAME_ROWS, EXTRA_ROWS);
    public static int frameIndex;

    public static synchronized int parse(byte[] data) {
        int stage = reader.feedPacket(data);
        if (stage >= 2) {
            frameIndex++;
        }
        return stage;
    }

    public static byte[] getBData() {
        return reader.getFrameData();
    }

    /**
     * The 32 extra rows, 16384 bytes.
     */
    public static byte[] getColorData() {
        return reader.getRawData();
    }

    public static byte[] getPwData() {
        return reader.getRawData();
    }
}
