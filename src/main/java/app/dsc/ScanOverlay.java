package app.dsc;

/**
 * An overlay drawn over the B image in line/sample space, ARGB with 0 where nothing is drawn.
 */
public class ScanOverlay {
    public int type;
    public int width;
    public int height;
    public int[] pixels;

    public ScanOverlay(int type, int width, int height){
        this.type = type;
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }
}
