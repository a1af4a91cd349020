package imaging;

import android.app.Activity;
import android.renderscript.RenderScript;

import ultrasound.RenderScriptHolder;

/**
 * Turns the echo samples of a frame (lines x samples) into display grey levels: a smoothing along
 * each line (its half-width), an edge enhancement (its strength), then a grey map or a colour map
 * of 256 entries (its low byte is the level).
 */
public class ImageCodec {

    public static ImageCodec instance;

    public RenderScript renderScript;
    public RenderScriptHolder holder;
    public Activity activity;
    public boolean enabled = false;
    public int grayMapIndex = 0;
    public int enhanceLevel = 0;
    public int smoothing = 0;
    public int[] colorMap;

    /** Grey map i raises the normalised sample to the power GAMMAS[i]. */
    public static final double[] GAMMAS = {1.0, 0.8, 0.6, 1.25, 1.5};
    public byte[][] grayMaps = new byte[GAMMAS.length][256];

    public ImageCodec() {
        for (int m = 0; m < GAMMAS.length; m++) {
            for (int v = 0; v < 256; v++) {
                grayMaps[m][v] = (byte) Math.round(255 * Math.pow(v / 255.0, GAMMAS[m]));
            }
        }
    }

    public static synchronized ImageCodec getInstance() {
        if (instance == null) {
            instance = new ImageCodec();
        }
        return instance;
    }

    public void initScript(RenderScript rs, RenderScriptHolder holder) {
        this.renderScript = rs;
        this.holder = holder;
    }

    public void attach(Activity activity) {
        this.activity = activity;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setGrayMapIndex(int index) {
        if (index >= 0 && index < grayMaps.length) {
            grayMapIndex = index;
        }
    }

    public void setEnhanceLevel(int level) {
        enhanceLevel = Math.max(0, level);
    }

    public void setSmoothing(int smoothing) {
        this.smoothing = Math.max(0, smoothing);
    }

    public void setColorMap(int[] colorMap) {
        this.colorMap = colorMap != null && colorMap.length == 256 ? colorMap : null;
    }

    public byte[] encode(byte[] data, float lines, float samples) {
        return process(data, (int) lines, (int) samples);
    }

    public byte[] process(byte[] data, int lines, int samples) {
        byte[] map = grayMaps[grayMapIndex];
        int[] smooth = new int[samples];
        byte[] out = new byte[lines * samples];
        for (int l = 0; l < lines; l++) {
            int row = l * samples;
            for (int s = 0; s < samples; s++) {
                int sum = 0, n = 0;
                for (int j = Math.max(0, s - smoothing); j <= Math.min(samples - 1, s + smoothing); j++) {
                    sum += data[row + j] & 0xFF;
                    n++;
                }
                smooth[s] = sum / n;
            }
            for (int s = 0; s < samples; s++) {
                int v = smooth[s];
                if (enhanceLevel > 0 && s > 0 && s < samples - 1) {
                    int mean = (smooth[s - 1] + v + smooth[s + 1]) / 3;
                    v = Math.max(0, Math.min(255, v + enhanceLevel * (v - mean) / 2));
                }
                out[row + s] = colorMap != null ? (byte) colorMap[v] : map[v];
            }
        }
        return out;
    }
}
