package app.dsc;

/**
 * Power-Doppler payload of a frame, kept under "power_data": the power image over its region of
 * the B image, and the settings it was taken with. Laid out like ColorData.
 */
public class PowerData {
    public byte[] pixels;
    public byte[] pixelsAlt;
    public byte[] data;
    public byte[] rawData;
    public byte[] power;
    public byte[] rawPower;
    public byte[] image;
    public byte[] input;
    public byte[] output;

    public int width;
    public int height;
    public int stride;
    public int channels;
    public double scale;
    public int offsetX;
    public int offsetY;
    public int x;
    public int y;
    public float left;
    public float top;
    public float right;
    public float bottom;

    public int mode;
    public double gain;
    public int prf;
    public int steer;
    public int wallFilter;
    public float[] focus;
    public int focusPosition;
    public float depth;
    public int baseline;
    public boolean hidePrf;
    public boolean valid;

    public int startPoint;
    public int endPoint;
    public int startLine;
    public int endLine;
    public int startDepth;
    public int endDepth;
    public int firstLine;
    public int lastLine;

    public float[] angles;
    public double angleCount;
    public boolean fullMode;

    /**
     * The box's rows under the names the colour viewers draw them by: image (the decoded pixels),
     * lines firstLine..lastLine (width, height), samples startPoint..endPoint (offsetX, offsetY).
     */
    public void setViewerBox() {
        image = pixels;
        firstLine = width;
        lastLine = height;
        startPoint = offsetX;
        endPoint = offsetY;
    }
}
