package app.dsc;

/**
 * Plain holder. ChannelSetup reads pixels, scale, size and offsets from it. enabled starts false.
 */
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
}
