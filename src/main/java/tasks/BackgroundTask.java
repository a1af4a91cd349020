package tasks;

/**
 * The type of MainActivity's backgroundTask field; the app calls nothing on it.
 */
public class BackgroundTask {
}
