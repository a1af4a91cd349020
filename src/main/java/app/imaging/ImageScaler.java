package app.imaging;

/**
 * A frame pipeline's image enhancer: from a B image of width lines by height samples (line after
 * line) it makes the enhanced image shown beside it, stronger as the level rises.
 */
public interface ImageScaler {
    byte[] scale(byte[] image, int width, int height, int level);
}
