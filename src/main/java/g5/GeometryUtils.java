package g5;

import android.graphics.PointF;

/**
 * Plane geometry on screen points.
 */
public class GeometryUtils {
    /**
     * The point turned about anchor by degrees. With the screen's y axis pointing down, positive
     * degrees turn clockwise: (10, 0) about (0, 0) by 90 gives about (0, 10).
     */
    public static PointF rotatePoint(PointF point, float degrees, PointF anchor) {
        float dx = point.x - anchor.x;
        float dy = point.y - anchor.y;
        double radians = degrees / 180.0 * Math.PI;
        return new PointF((float) (Math.cos(radians) * dx - Math.sin(radians) * dy) + anchor.x,
                (float) (Math.sin(radians) * dx + Math.cos(radians) * dy) + anchor.y);
    }
}
