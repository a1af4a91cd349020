package app.imaging;

/**
 * The image enhancer a device's frame pipeline holds (its imageScaler); the devices import it from
 * several packages (n4, imaging, util, app.util, app.common, app.image, common, app.widget,
 * app.core), all pointed here. The mode is the one each preset passes (0, 1 or 5).
 */
public class Counter {
    public int mode;

    public Counter(int mode) {
        this.mode = mode;
    }
}
