package app.dsc;

/**
 * The displayed image of one frame in line/sample space: one column per echo line, one row per
 * sample, ARGB.
 */
public class ScanImage {
    public int width;
    public int height;
    public int[] pixels;

    public ScanImage(int width, int height){
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }
}
