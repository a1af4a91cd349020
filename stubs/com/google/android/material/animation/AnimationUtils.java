// Replacement for Material Components' com.google.android.material.animation.AnimationUtils (an AAR
// no registry here serves): linear interpolation between two values.
package com.google.android.material.animation;

public class AnimationUtils {
    public static float lerp(float start, float end, float fraction) {
        return start + fraction * (end - start);
    }

    public static long lerp(long start, long end, float fraction) {
        return start + Math.round(fraction * (end - start));
    }
}
