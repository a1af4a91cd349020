// Replacement for androidx.appcompat.graphics.drawable.DrawableWrapperCompat (an AAR no registry here
// serves): draws and sizes as the wrapped drawable unless a subclass overrides it. Rests on the
// platform's DrawableWrapper.
package androidx.appcompat.graphics.drawable;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableWrapper;

public class DrawableWrapperCompat extends DrawableWrapper {
    public DrawableWrapperCompat(Drawable drawable) {
        super(drawable);
    }
}
