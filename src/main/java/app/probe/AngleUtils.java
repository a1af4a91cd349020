/*
 * Converts a range value to an angle in radians with 2·asin(range / 2 / RANGE_SCALE), and degrees
 * to radians.
 */
package app.probe;

public class AngleUtils {

	public static final float RANGE_SCALE = 100000.f;
	
	public static float toAngle(float range) {
		double angle = 2.0 * Math.asin(range / 2.0f / RANGE_SCALE);
		return (float)angle;
	}

	/** Degrees in radians. */
	public static float toRadians(float degrees) {
		return (float) Math.toRadians(degrees);
	}

}
