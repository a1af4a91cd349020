// Stands in for the shrunk Material AnimationUtils: linear interpolation between two values.
package g3;

public class b_2 {
    public static float a(float start, float end, float fraction) {
        return start + fraction * (end - start);
    }

    public static long c(long start, long end, float fraction) {
        return start + Math.round(fraction * (end - start));
    }
}
