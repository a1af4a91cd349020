/*
 * Carries one frame's colour-flow data as public fields that other code sets and reads.
 * ChannelSetup hands pixels, scale, width, height and offsetX/offsetY to the colour image builder,
 * and setViewerBox copies some of them under the names the viewers read.
 */
package app.dsc;

public class ColorData {
    public byte[] pixels;
    public byte[] pixelsAlt;

    public int width;
    public int height;

    public float scale;
    public boolean enabled = false;

    public int mode;

    public int offsetX;
    public int offsetY;

    public int count;
    public float[] angles;

    public float gain;
    public int angleCount;

    public byte[] data;
    public byte[] rawData;
    public byte[] color;
    public byte[] rawColor;
    public byte[] image;
    public int x;
    public int y;
    public float left;
    public float top;
    public float right;
    public float bottom;
    public int prf;
    public int steer;
    public int wallFilter;
    public float[] focus;
    public int focusPosition;
    public float f0;
    public float depth;
    public int baseline;
    public int defaultValue;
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
    public boolean fullMode;

    /**
     * The box's rows under the names the colour viewers draw them by: image (the decoded pixels),
     * lines firstLine..lastLine (width, height), samples startPoint..endPoint (offsetX, offsetY).
     */
    public void setViewerBox() {
        // Only the array reference is shared, so a change to the bytes through image or pixels
        // shows in both. A new array later assigned to pixels is not seen through image until this
        // method runs again.
        image = pixels;
        firstLine = width;
        lastLine = height;
        startPoint = offsetX;
        endPoint = offsetY;
    }
}
