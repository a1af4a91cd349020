package app.drawable;

import android.graphics.drawable.Drawable;

import c.n0_2;
import c.y0_2;

@y0_2(y0_2.a_2.LIBRARY_GROUP)
public class FixedSizeDrawable extends g.c_2 {

    public final int width;

    public final int height;

    public FixedSizeDrawable(@n0_2 Drawable drawable, int width, int height) {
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
