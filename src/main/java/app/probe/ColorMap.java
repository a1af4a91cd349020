package app.probe;

/** Maps a frame's B samples to the grey levels shown; DEFAULT shows them as they came. */
public class ColorMap {
    public static final ColorMap DEFAULT = new ColorMap();

    public byte[] map(byte[] samples) {
        return samples;
    }
}
