package g;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableWrapper;

/**
 * Stands in for the shrunk androidx.appcompat DrawableWrapper: draws and sizes as the wrapped
 * drawable unless a subclass overrides it. Rests on the platform's DrawableWrapper.
 */
public class c_2 extends DrawableWrapper {
    public c_2(Drawable drawable) {
        super(drawable);
    }
}
