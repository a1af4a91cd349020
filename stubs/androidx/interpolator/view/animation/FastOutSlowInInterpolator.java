// Replacement for androidx.interpolator.view.animation.FastOutSlowInInterpolator (an AAR no registry
// here serves): the standard cubic-bezier (0.4, 0, 0.2, 1) easing.
package androidx.interpolator.view.animation;

import android.view.animation.Interpolator;
import android.view.animation.PathInterpolator;

public class FastOutSlowInInterpolator implements Interpolator {
    private final PathInterpolator curve = new PathInterpolator(0.4f, 0f, 0.2f, 1f);

    @Override
    public float getInterpolation(float input) {
        return curve.getInterpolation(input);
    }
}
