package helpers;

/**
 * The type of MainActivity's activityHelper field; the app calls nothing on it.
 */
public class ActivityHelper {
}
