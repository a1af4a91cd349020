package app.imaging;

/**
 * The image enhancer a device's frame pipeline holds (its imageScaler); the devices import it from
 * several packages (n4, imaging, util, app.util, app.common, app.image, common, app.widget,
 * app.core), all pointed here. The mode is the one each preset passes (0, 1 or 5).
 */
public class Counter implements ImageScaler {
    public int mode;

    public Counter(int mode) {
        this.mode = mode;
    }

    /**
     * Smooths the speckle: each sample moves towards the mean of its 3x3 neighbourhood (lines
     * across, samples along), by level / (level + 1) of the way.
     */
    @Override
    public byte[] scale(byte[] image, int width, int height, int level) {
        byte[] out = new byte[image.length];
        for (int line = 0; line < width; line++) {
            for (int sample = 0; sample < height; sample++) {
                int sum = 0, count = 0;
                for (int l = Math.max(0, line - 1); l <= Math.min(width - 1, line + 1); l++) {
                    for (int s = Math.max(0, sample - 1); s <= Math.min(height - 1, sample + 1); s++) {
                        sum += image[l * height + s] & 0xFF;
                        count++;
                    }
                }
                int value = image[line * height + sample] & 0xFF;
                out[line * height + sample] = (byte) (value + (sum / count - value) * level / (level + 1));
            }
        }
        return out;
    }
}

