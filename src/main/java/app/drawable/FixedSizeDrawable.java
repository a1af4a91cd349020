/*
 * Wraps another Drawable and reports a fixed intrinsic width and height set at construction. All
 * other calls, drawing included, go to the wrapped drawable through DrawableWrapperCompat.
 */
package app.drawable;

import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;
import androidx.appcompat.graphics.drawable.DrawableWrapperCompat;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class FixedSizeDrawable extends DrawableWrapperCompat {

    /**
     * Returned as-is by getIntrinsicWidth, in place of the wrapped drawable's own width; any int
     * is accepted, with no range check.
     */
    public final int width;

    public final int height;

    public FixedSizeDrawable(@NonNull Drawable drawable, int width, int height) {
        super(drawable);
        this.width = width;
        this.height = height;
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }

    @Override
    public int getIntrinsicWidth() {
        return width;
    }

}
